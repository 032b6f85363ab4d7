/*
 * Supplies the two entries of a draft card's dropdown menu. Each click first closes the menu
 * through the shared menuOpen flag, then either runs onMove or sets confirmOpen so the caller can
 * ask for confirmation.
 */
package com.cyvevan.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.DraftCardMenuContent(
    menuOpen: MutableState<Boolean>,
    onMove: () -> Unit,
    confirmOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("AIグループへ移動") },
        onClick = remember(menuOpen, onMove) {
            {
                menuOpen.value = false
                onMove()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("削除（ゴミ箱へ移動）") },
        onClick = remember(menuOpen, confirmOpen) {
            {
                // Nothing is deleted here; this entry only raises the confirmation flag for the
                // caller to act on.
                menuOpen.value = false
                confirmOpen.value = true
            }
        },
    )
}
