/*
 * Immutable value naming a word by level and position, compared by value.
 */
package com.cyvevan.ui.result

internal data class EditableCell(val level: Int, val position: Int, val word: String)
