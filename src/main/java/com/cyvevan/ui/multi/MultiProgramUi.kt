package com.cyvevan.ui.multi

/** 解釈プログラムの UI 投影 */
data class MultiProgramUi(
    val code: String,
    val description: String,
    val manifestation: String,
)
