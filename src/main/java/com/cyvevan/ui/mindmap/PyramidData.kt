/*
 * Holds five tiers of labels, looked up by tier number.
 */
package com.cyvevan.ui.mindmap

data class PyramidData(
    val level16: List<String>,
    val level8: List<String>,
    val level4: List<String>,
    val level2: List<String>,
    val level1: String
) {
    fun valuesAt(level: Int): List<String> = when (level) {
        // Level 1 wraps its single string; any other level, such as 3, gives an empty list.
        16 -> level16; 8 -> level8; 4 -> level4; 2 -> level2; 1 -> listOf(level1); else -> emptyList()
    }
}
