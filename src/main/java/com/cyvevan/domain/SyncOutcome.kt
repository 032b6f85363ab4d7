/*
 * Result of one sync run: counts, no token, or a failure reason.
 */
package com.cyvevan.domain

sealed class SyncOutcome {
    data class Ok(val pulled: Int, val pushed: Int) : SyncOutcome()
    object NotLoggedIn : SyncOutcome()
    data class Error(val reason: String) : SyncOutcome()
}
