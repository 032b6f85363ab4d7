/*
 * Shows the update flow held by UpdateViewModel as one AlertDialog, chosen by the current
 * UpdateUiState, or shows nothing while the state is Idle. The state flow is collected here, so
 * each new state from the view model recomposes into its matching dialog. The buttons call back
 * into the view model (startDownload, openInstaller, openPermissionSettings, dismiss) to move the
 * flow on. Every dialog sends back presses and outside taps to dismiss. Checking and Downloading
 * have empty confirm slots, so dismissing is their only way out.
 */
package com.cyvevan.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvevan.BuildConfig
import com.cyvevan.R

/**
 * One dialog for each [UpdateUiState]; Idle shows none. Back or a tap outside dismisses.
 */
@Composable
fun UpdateDialog(vm: UpdateViewModel) {
    // The no-argument collectAsState starts from the StateFlow's current value, so the first frame
    // already shows the dialog for whatever state the view model holds.
    val state by vm.state.collectAsState()
    // The state is bound to s because a delegated property cannot be smart cast. The branches
    // below read s.info, s.progressFraction and s.message through that cast.
    when (val s = state) {
        UpdateUiState.Idle -> Unit
        UpdateUiState.Checking -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {},
            title = { Text(stringResource(R.string.update_checking_title)) },
            text = { Text(stringResource(R.string.update_checking_body)) },
        )
        UpdateUiState.UpToDate -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {
                TextButton(onClick = vm::dismiss) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.update_uptodate_title)) },
            text = { Text(stringResource(R.string.update_uptodate_body)) },
        )
        is UpdateUiState.Available -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {
                TextButton(onClick = vm::startDownload) { Text(stringResource(R.string.update_download)) }
            },
            dismissButton = {
                TextButton(onClick = vm::dismiss) { Text(stringResource(R.string.update_later)) }
            },
            title = { Text(stringResource(R.string.update_available_title)) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The offered version shows above the installed one, which is this build's
                    // BuildConfig.VERSION_NAME, and the notes follow. The column scrolls, so long
                    // notes stay reachable inside the dialog.
                    Text(s.info.versionName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.update_available_current, BuildConfig.VERSION_NAME),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(s.info.notes)
                }
            },
        )
        is UpdateUiState.Downloading -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {},
            title = { Text(stringResource(R.string.update_downloading_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With a known total the dialog shows a percentage and a determinate bar.
                    // Otherwise only the bytes received so far are known, so it shows megabytes
                    // and an indeterminate bar.
                    if (s.hasKnownTotal) {
                        // The fraction is scaled and truncated, not rounded: 0.456 becomes 45.6
                        // and shows as 45. The text reaches 100 only at a fraction of 1.0 or more.
                        Text(stringResource(R.string.update_progress_pct, (s.progressFraction * 100).toInt()))
                        LinearProgressIndicator(progress = { s.progressFraction }, modifier = Modifier.fillMaxWidth())
                    } else {
                        // Bytes are divided by 1024 × 1024 as a float, so 5,242,880 bytes give 5.0
                        // and 1,572,864 give 1.5. The string resource's format decides how many
                        // decimals show.
                        Text(stringResource(R.string.update_progress_mb, s.downloaded / (1024f * 1024f)))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
        )
        is UpdateUiState.Ready -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {
                TextButton(onClick = vm::openInstaller) { Text(stringResource(R.string.update_install)) }
            },
            title = { Text(stringResource(R.string.update_ready_title)) },
            text = { Text(stringResource(R.string.update_ready_body)) },
        )
        // The confirm button leaves the decision to openPermissionSettings. Cancel, back and
        // outside taps all call dismiss.
        UpdateUiState.NeedPermission -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {
                TextButton(onClick = vm::openPermissionSettings) {
                    Text(stringResource(R.string.update_permission_open))
                }
            },
            dismissButton = {
                TextButton(onClick = vm::dismiss) { Text(stringResource(R.string.update_permission_cancel)) }
            },
            title = { Text(stringResource(R.string.update_permission_title)) },
            text = { Text(stringResource(R.string.update_permission_body)) },
        )
        is UpdateUiState.Error -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = {
                TextButton(onClick = vm::dismiss) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.update_error_title)) },
            text = { Text(s.message) },
        )
    }
}
