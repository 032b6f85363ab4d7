/*
 * Closed set of analysis screen states; only Error carries data, a reason string.
 */
package com.cyvevan.ui.result

sealed class AnalysisUi {
    object Idle : AnalysisUi()
    object Loading : AnalysisUi()
    data class Error(val reason: String) : AnalysisUi()
    object NeedConsent : AnalysisUi()
    object NeedLogin : AnalysisUi()
}
