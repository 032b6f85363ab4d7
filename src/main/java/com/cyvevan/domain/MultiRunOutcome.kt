/*
 * Outcome of a multi-run: a finished analysis id, or an error reason.
 */
package com.cyvevan.domain

/** 一次"多跑几组"的结果（领域层，不依赖 Android）。 */
sealed class MultiRunOutcome {
    data class Done(val analysisId: String) : MultiRunOutcome()
    data class Error(val reason: String) : MultiRunOutcome()
}
