package com.cyvevan.ui.share

/**
 * What the Share Link card is currently showing: the stored value is still
 * loading, there is no active link, or there is a live share link.
 */
sealed class ShareLinkState {
    /**
     * The stored value has not been read yet, which is not the same as None.
     */
    object Loading : ShareLinkState()
    /** No active link. */
    object None : ShareLinkState()
    /** A live link exists. [url] is the full share URL. */
    data class Link(val url: String) : ShareLinkState()
}
