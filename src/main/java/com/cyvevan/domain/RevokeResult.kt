/*
 * Models the three possible outcomes of a revoke request as sealed singleton cases.
 */
package com.cyvevan.domain

/** Bekor qilish natijasi. */
sealed class RevokeResult {
    object Done : RevokeResult()
    object NeedLogin : RevokeResult()
    object Failed : RevokeResult()
}
