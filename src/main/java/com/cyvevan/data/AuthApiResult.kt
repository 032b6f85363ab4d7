/*
 * Either a session token with its user, or an error code with HTTP status.
 */
package com.cyvevan.data

sealed class AuthApiResult {
    data class Ok(val token: String, val user: AuthUser) : AuthApiResult()
    data class Err(val code: String, val httpStatus: Int) : AuthApiResult()
}
