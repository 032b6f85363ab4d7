/*
 * Shows and manages one share link in a Material 3 dialog whose content follows the controller's
 * ui state: a create button when there is no link, a spinner while loading, and the link with send
 * and revoke actions once it exists. Link creation, revocation and the busy flag all belong to the
 * controller, and the dialog only observes and reacts. Revoking needs a second confirmation
 * dialog. Sending goes through sendShareUrl, which opens the system share chooser.
 */
package com.cyvevan.ui.share

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.cyvevan.R

/**
 * 共享连结对话框（单一 M3 [AlertDialog]）。三态驱动：None（显示「建立」按钮）/ Loading
 * （转圈）/ Link（可选取连结 + 「分享」「取消共享」）。
 *
 * 分享走系统分享选单（[Intent.ACTION_SEND] text/plain）。
 */
@Composable
fun ShareLinkDialog(
    controller: ShareLinkController,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Each new ui value causes recomposition, so state, busy and errorRes are always read from the
    // latest emission.
    val ui by controller.ui.collectAsState()
    val context = LocalContext.current

    // Held by plain remember, so an open confirmation is lost if the composition is recreated, for
    // example on rotation.
    var confirmRevoke by remember { mutableStateOf(false) }

    // busy 的当下关不掉
    AlertDialog(
        onDismissRequest = { if (!ui.busy) onDismiss() },
        confirmButton = {
            when (val s = ui.state) {
                // When create produces a URL, the share sheet opens immediately. A login failure
                // shows a toast and then hands off to the caller. Preparing only shows a toast and
                // leaves the dialog open.
                ShareLinkState.None -> TextButton(
                    onClick = {
                        controller.create(
                            onUrl = { url -> sendShareUrl(context, url) },
                            onNeedLogin = {
                                Toast.makeText(context, R.string.share_need_login, Toast.LENGTH_SHORT).show()
                                onNeedLogin()
                            },
                            onPreparing = {
                                Toast.makeText(context, R.string.share_preparing, Toast.LENGTH_SHORT).show()
                            },
                        )
                    },
                    enabled = !ui.busy,
                ) { Text(stringResource(R.string.share_create)) }
                is ShareLinkState.Link -> TextButton(
                    onClick = { sendShareUrl(context, s.url) },
                    enabled = !ui.busy,
                ) { Text(stringResource(R.string.share_send)) }
                // While loading there is no confirm button, and the spinner in the body stands in
                // for it.
                ShareLinkState.Loading -> {}
            }
        },
        dismissButton = {
            if (ui.state is ShareLinkState.Link) {
                // This button only opens the confirmation dialog and does not revoke anything
                // itself.
                TextButton(
                    onClick = { confirmRevoke = true },
                    enabled = !ui.busy,
                ) { Text(stringResource(R.string.share_revoke)) }
            }
        },
        title = { Text(stringResource(R.string.a11y_share)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The body follows the same state as the buttons, so each state has exactly one
                // matching body view.
                when (val s = ui.state) {
                    ShareLinkState.Loading -> CircularProgressIndicator()
                    ShareLinkState.None -> Text(stringResource(R.string.share_none))
                    is ShareLinkState.Link -> SelectionContainer {
                        // The selection container lets the user long-press and copy the URL
                        // without sharing it.
                        Text(s.url, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                // 建立/撤销失败的就地回报。
                ui.errorRes?.let { res ->
                    Spacer(Modifier.height(8.dp))
                    // An error from a failed create or revoke appears below whichever state view
                    // is showing.
                    Text(
                        stringResource(res),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
    )

    // 取消共享要先确认一道。
    if (confirmRevoke) {
        // Confirming closes this dialog before calling revoke, so the confirmation never stays
        // open during the request. The cancel button has no busy check and always works.
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRevoke = false
                        controller.revoke()
                    },
                    enabled = !ui.busy,
                ) { Text(stringResource(R.string.share_revoke_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke = false }) {
                    // Cancelling only clears the flag and leaves the link unchanged.
                    Text(stringResource(R.string.share_revoke_cancel))
                }
            },
            text = { Text(stringResource(R.string.share_revoke_body)) },
        )
    }
}

/**
 * 把连结包成 text/plain 交给系统分享选单。
 */
fun sendShareUrl(context: Context, url: String) {
    // The text/plain type with the URL in EXTRA_TEXT lets any app that takes plain text receive
    // the link.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // A null chooser title uses the system default. The chooser shows the app list every time
    // instead of reusing a remembered default.
    context.startActivity(Intent.createChooser(send, null))
}
