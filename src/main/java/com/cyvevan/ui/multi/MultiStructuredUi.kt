package com.cyvevan.ui.multi

/**
 * Parsed form of a row's structuredJson, built by parseMultiStructured.
 */
data class MultiStructuredUi(
    val summary: String,
    val beliefs: List<MultiBeliefUi>,
    val programs: List<MultiProgramUi>,
    val recommendations: List<String>,
)
