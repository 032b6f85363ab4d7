package com.cyvevan.data.sync

/** Ассоциация в уровне: уровень, позиция и слово. */
data class SyncAssoc(
    val level: Int,
    val position: Int,
    val word: String,
)
