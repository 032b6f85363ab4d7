/*
 * Result of an authentication attempt: success, or an error carrying a string code.
 */
package com.cyvevan.domain

sealed class AuthOutcome {
    object Ok : AuthOutcome()
    data class Error(val code: String) : AuthOutcome()
}
