/*
 * Renders the home top bar actions: a sync control shown only while logged in, a button for the
 * multi feature, and an overflow menu. menuExpanded is shared with HomeMenuItems, which closes the
 * menu by clearing it. The multi button reads settings.multiIntroSeen to choose between opening
 * directly and asking the caller to show an intro through multiIntroMode.
 */
package com.cyvevan.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvevan.data.AuthState
import com.cyvevan.data.SettingsStore
import com.cyvevan.domain.SyncStatus
import com.cyvevan.ui.update.UpdateViewModel

@Composable
internal fun RowScope.HomeTopBarActions(
    vm: HomeViewModel,
    settings: SettingsStore,
    onOpenMulti: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    authState: State<AuthState>,
    syncStatus: State<SyncStatus>,
    multiIntroMode: MutableState<MultiIntroMode?>,
    multiMenuDescription: String,
    updateVm: UpdateViewModel,
    onOpenAbout: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // 同期手動ボタン（ログイン中のみ）
    if (authState.value is AuthState.LoggedIn) {
        // While a sync is running, a 20dp spinner takes the place of the refresh button, so no
        // second refresh can be started from here.
        if (syncStatus.value is SyncStatus.Syncing) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(20.dp)
                    .padding(end = 4.dp),
            )
        } else {
            IconButton(onClick = remember(vm) { { vm.refresh() } }) {
                Icon(Icons.Default.Refresh, "同期")
            }
        }
    }
    IconButton(
        onClick = remember(settings, onOpenMulti) {
            {
                // While multiIntroSeen is false, the multi screen is not opened; multiIntroMode is
                // set to GATE instead, and nothing in this function sets multiIntroSeen.
                if (settings.multiIntroSeen) onOpenMulti()
                else multiIntroMode.value = MultiIntroMode.GATE
            }
        },
    ) {
        MultiIconLabel(multiMenuDescription)
    }
    IconButton(
        onClick = remember(menuExpanded) {
            { menuExpanded.value = true }
        },
    ) {
        Icon(Icons.Default.MoreVert, "メニュー")
    }
    // expanded follows menuExpanded, so the menu opens from the MoreVert button and closes on an
    // outside dismissal or when an item clears the flag.
    DropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = remember(menuExpanded) {
            { menuExpanded.value = false }
        },
    ) {
        HomeMenuItems(
            menuExpanded = menuExpanded,
            updateVm = updateVm,
            onOpenAbout = onOpenAbout,
            onOpenTrash = onOpenTrash,
            onOpenAccount = onOpenAccount,
        )
    }
}
