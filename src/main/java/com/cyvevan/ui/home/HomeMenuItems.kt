/*
 * Fills the home overflow menu with four entries: update check, about, trash and account. Every
 * click clears menuExpanded before acting, which closes the DropdownMenu that reads the same
 * state. The actions are either UpdateViewModel.check() or callbacks passed in by the caller.
 */
package com.cyvevan.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvevan.ui.update.UpdateViewModel

@Composable
internal fun ColumnScope.HomeMenuItems(
    menuExpanded: MutableState<Boolean>,
    updateVm: UpdateViewModel,
    onOpenAbout: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("アップデート確認") },
        onClick = remember(menuExpanded, updateVm) {
            {
                // The menu is closed before the action runs, so it is already dismissed if the
                // action opens another screen.
                menuExpanded.value = false
                updateVm.check()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("情報") },
        onClick = remember(menuExpanded, onOpenAbout) {
            {
                menuExpanded.value = false
                onOpenAbout()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("ゴミ箱") },
        onClick = remember(menuExpanded, onOpenTrash) {
            {
                menuExpanded.value = false
                onOpenTrash()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("アカウント") },
        onClick = remember(menuExpanded, onOpenAccount) {
            {
                menuExpanded.value = false
                onOpenAccount()
            }
        },
    )
}
