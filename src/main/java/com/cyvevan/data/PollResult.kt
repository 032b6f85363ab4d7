/*
 * Poll outcome: done with text or a result id, failed with a reason, pending, or not found.
 */
package com.cyvevan.data

sealed class PollResult {
    data class Done(val text: String) : PollResult()
    data class DoneMulti(val resultId: String) : PollResult()
    data class Failed(val reason: String) : PollResult()
    object Pending : PollResult()
    object NotFound : PollResult()
}
