/*
 * Immutable snapshot of the password-reset form, replaced through copy by ForgotViewModel.
 */
package com.cyvevan.ui.auth

/**
 * Defaults describe an empty, idle form with no error and nothing sent.
 */
data class ForgotState(
    val email: String = "",
    val loading: Boolean = false,
    val errorCode: String? = null,
    val sent: Boolean = false,
)
