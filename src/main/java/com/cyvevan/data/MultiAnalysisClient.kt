package com.cyvevan.data

/**
 * Operations on multi analyses. shareMulti has a default that returns null, so implementations
 * without sharing need not override it.
 */
interface MultiAnalysisClient {
    /** start a multi analysis. returns a [MultiStartResult]. */
    suspend fun start(testIds: List<String>, consent: Boolean): MultiStartResult

    /** poll the status of a multi analysis started under [jobId]. */
    suspend fun poll(jobId: String): PollResult

    /** retry the multi analysis started under [jobId]. returns a [MultiStartResult]. */
    suspend fun retry(jobId: String): MultiStartResult

    /** list the user's multi analyses. null => could not fetch. */
    suspend fun list(): List<MultiListItem>?

    /** fetch a multi analysis detail. null => could not fetch. */
    suspend fun get(id: String): MultiItem?

    /** create a share link for a multi analysis. returns url. null => n/a. */
    suspend fun shareMulti(id: String): String? = null
}
