/*
 * Value holding an id, a stimulus and a final word.
 */
package com.cyvevan.data

data class TestBriefUi(
    val id: String,
    val stimulus: String,
    val finalWord: String,
)
