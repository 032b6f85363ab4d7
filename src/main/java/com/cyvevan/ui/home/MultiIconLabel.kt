/*
 * Draws a single glyph in titleLarge style as the label of the multi button, with
 * multiMenuDescription as its content description so screen readers announce that text.
 */
package com.cyvevan.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun MultiIconLabel(multiMenuDescription: String) {
    Text(
        "◈",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { contentDescription = multiMenuDescription },
    )
}
