package com.cyvevan.domain

/** Result of an analysis run. */
sealed class AnalysisOutcome {
    object Done : AnalysisOutcome()
    /**
     * Only the failure case carries data; Done holds no result.
     */
    data class Error(val reason: String) : AnalysisOutcome()
}
