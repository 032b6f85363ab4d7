/*
 * Result of starting a job: either its job ID or a failure reason.
 */
package com.cyvevan.data

sealed class StartResult {
    data class Started(val jobId: String) : StartResult()

    data class Failure(val reason: String) : StartResult()
}
