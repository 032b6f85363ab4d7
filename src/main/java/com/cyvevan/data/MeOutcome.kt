/*
 * Separates a successful result from an authorization rejection and a network failure.
 */
package com.cyvevan.data

sealed class MeOutcome {
    data class Ok(val me: MeResult) : MeOutcome()
    object Unauthorized : MeOutcome()
    object NetworkError : MeOutcome()
}
