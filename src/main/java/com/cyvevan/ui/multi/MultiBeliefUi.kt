package com.cyvevan.ui.multi

/** 信念の UI 投影 */
data class MultiBeliefUi(
    val text: String,
    val evidence: String,
    val programCode: String,
)
