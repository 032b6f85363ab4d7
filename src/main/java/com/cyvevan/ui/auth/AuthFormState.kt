/*
 * Snapshot of the auth form; a null errorCode means no error is shown.
 */
package com.cyvevan.ui.auth

data class AuthFormState(
    val email: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val errorCode: String? = null,
)
