package com.cyvevan.data.db

/** Test id va unga tegishli matn. */
data class AssocText(val testId: Long, val text: String)
