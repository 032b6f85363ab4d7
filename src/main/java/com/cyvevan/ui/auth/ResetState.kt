/*
 * Password-reset form values, an in-progress flag and an optional error code.
 */
package com.cyvevan.ui.auth

data class ResetState(
    val password: String = "",
    val password2: String = "",
    val loading: Boolean = false,
    val errorCode: String? = null,
)
