@file:JvmName("MindMapViewModelKt")

package com.cyvevan.ui.mindmap

/**
 * 把候选词拼进当前草稿：草稿非空白则去掉右侧空白后用一个空格接上词，否则直接放词。
 * trimEnd 仅去右侧，已有前导内容一律保留。
 */
fun appendPairWord(current: String, word: String): String =
    if (current.isNotBlank()) current.trimEnd() + " " + word else word
