/*
 * Summary row of one multi analysis, built per entry by parseMultiList.
 */
package com.cyvevan.data

data class MultiListItem(
    val id: String,
    val testCount: Int,
    val programs: List<String>,
    val createdAt: Long,
)
