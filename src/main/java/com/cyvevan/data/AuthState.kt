/*
 * Session state: signed out, or signed in with email and role flags.
 */
package com.cyvevan.data

sealed class AuthState {
    object LoggedOut : AuthState()
    data class LoggedIn(
        val email: String,
        val isAdmin: Boolean,
        val isPrivileged: Boolean,
    ) : AuthState()
}
