package com.cyvevan.data

/**
 * Started carries the jobId later passed to poll and retry.
 */
sealed class MultiStartResult {
    data class Started(val jobId: String) : MultiStartResult()
    /** reason: "already_running" | "no_balance" | "no_consent" | "unauthenticated" |
     * "not_found" | "empty" | "server error <code>" */
    data class Failure(val reason: String) : MultiStartResult()
}
