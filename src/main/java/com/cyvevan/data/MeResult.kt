/*
 * Pairs an AuthUser with an integer balance as one immutable value.
 */
package com.cyvevan.data

data class MeResult(val user: AuthUser, val balance: Int)
