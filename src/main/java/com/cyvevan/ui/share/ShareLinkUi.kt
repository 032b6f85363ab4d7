package com.cyvevan.ui.share

import androidx.annotation.StringRes

/**
 * Defaults give the first screen: link still loading, nothing in flight, no error.
 */
data class ShareLinkUi(
    val state: ShareLinkState = ShareLinkState.Loading,
    /** True while an operation is in flight. */
    val busy: Boolean = false,
    // String resource of an error to show, if any.
    @StringRes val errorRes: Int? = null
)
