package com.cyvevan.data

/**
 * testCount is the length of testIds. structuredJson is the structured object as JSON text.
 */
data class MultiItem(
    val id: String,
    val structuredJson: String?,
    val programs: List<String>,
    val testCount: Int,
    val createdAt: Long,
    // per-test text; empty when the response carries none.
    val tests: List<TestBriefUi> = emptyList(),
)
