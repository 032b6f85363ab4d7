package com.cyvevan.domain

/** Sana oralig'i filtri (epoch ms). null qiymat — o'sha tomonda chegarasiz. */
data class DateRange(val fromEpochMs: Long? = null, val toEpochMs: Long? = null)
