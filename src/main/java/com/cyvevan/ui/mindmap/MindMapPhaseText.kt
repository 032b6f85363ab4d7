/*
 * Picks a placeholder prompt string for the current input phase and renders it as a single Text.
 */
package com.cyvevan.ui.mindmap

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvevan.R

@Composable
private fun MindMapPhaseText(phase: MindMapPhase) {
    val placeholderText = when (phase) {
        is MindMapPhase.FillingLevel16 -> stringResource(R.string.mindmap_placeholder_fill)
        is MindMapPhase.Pairing -> stringResource(R.string.mindmap_placeholder_pair)
        // Done maps to empty text, so the Text shows nothing visible.
        MindMapPhase.Done -> ""
    }
    Text(placeholderText)
}
