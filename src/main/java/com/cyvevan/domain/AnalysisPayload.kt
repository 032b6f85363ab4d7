package com.cyvevan.domain

/**
 * Input for an analysis, assembled from a test and its associations.
 */
data class AnalysisPayload(
    val stimulus: String,
    /** level number -> word texts in position order */
    val levels: Map<Int, List<String>>,
    val finalWord: String,
    val note: String,
    val locale: String,
)
