package com.cyvevan.ui.mindmap

import com.cyvevan.data.entity.TestEntity

/** MindMap player UI state (active session progress) */
data class MindMapUiState(
    val test: TestEntity? = null,
    val level16: List<String> = List(16) { "" },
    val level8: List<String> = List(8) { "" },
    val level4: List<String> = List(4) { "" },
    val level2: List<String> = List(2) { "" },
    val level1: String = "",
    val phase: MindMapPhase = MindMapPhase.FillingLevel16(0),
    /** Text in progress within input box */
    val draftInput: String = ""
) {
    /** Values of the given level (16 → level16, ..., 1 → level1 as a one-element list); empty for any other level */
    fun valuesAt(level: Int): List<String> = when (level) {
        16 -> level16
        8 -> level8
        4 -> level4
        2 -> level2
        // Wrapped so the single root is indexed like other levels.
        1 -> listOf(level1)
        else -> emptyList()
    }

    /** The (left, right) values of level * 2 that are combined into pair [pairIndex] of [level]; missing ones are "" */
    fun parentsFor(level: Int, pairIndex: Int): Pair<String, String> {
        // Example: level 4, pairIndex 1 reads level8[2] and level8[3].
        val childList = valuesAt(level * 2)
        // getOrNull turns an out-of-range pairIndex or unknown level into "" instead of throwing.
        return childList.getOrNull(pairIndex * 2).orEmpty() to childList.getOrNull(pairIndex * 2 + 1).orEmpty()
    }
}
