/*
 * Shows a one-button alert dialog built from the multi_intro strings: a body paragraph, then three
 * lines that each pair a bold label with its explanation.
 */
package com.cyvevan.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.cyvevan.R

@Composable
fun MultiIntroDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // No dismiss button is supplied, so outside taps and back presses reach onDismiss, while only
    // the confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.multi_intro_confirm)) }
        },
        title = { Text(stringResource(R.string.multi_intro_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.multi_intro_body))
                // This adds to the Column's 10dp spacing, so the body and the first labelled line
                // sit 10 + 10 + 10 = 30dp apart, against 10dp between labelled lines.
                BodyGap()
                LabeledLine(stringResource(R.string.multi_intro_how), stringResource(R.string.multi_intro_how_body))
                LabeledLine(stringResource(R.string.multi_intro_who), stringResource(R.string.multi_intro_who_body))
                LabeledLine(stringResource(R.string.multi_intro_role), stringResource(R.string.multi_intro_role_body))
            }
        },
    )
}

@Composable
private fun BodyGap() {
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun LabeledLine(label: String, value: String) {
    // Label and value share one annotated string so they wrap as a single paragraph, with bold
    // applied only to the label span.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(label) }
        append(" ")
        append(value)
    }
    Text(text, style = MaterialTheme.typography.bodyMedium)
}
