package com.cyvevan.ui.result

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable que renderiza texto con **negrita** inline y respeta los
 * saltos de línea (`\n`). Acepta un [modifier] igual que un `Text`.
 */
@Composable
fun MarkdownText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    // Re-parses only when text changes, not on every recomposition.
    val annotated = remember(text) { parseLightMarkdown(text) }
    Text(text = annotated, modifier = modifier, style = style)
}

/**
 * Parser muy mínimo de Markdown que solo soporta **negrita**. Se construye con
 * [AnnotatedString.Builder] de Compose.
 */
fun parseLightMarkdown(src: String) = buildAnnotatedString {
    var i = 0
    while (i < src.length) {
        // Checking i + 1 first keeps src[i + 1] in bounds.
        if (i + 1 < src.length && src[i] == '*' && src[i + 1] == '*') {
            // The search begins after the opening marker, so "****" gives an empty bold span.
            val end = src.indexOf("**", i + 2)
            // An unmatched "**" is copied literally, one asterisk per pass. Example: "a **b** c"
            // gives "a ", bold "b", " c".
            if (end >= 0) {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append(src.substring(i + 2, end))
                pop()
                // Skips the closing marker. Bold text is never parsed again, so spans cannot nest.
                i = end + 2
                continue
            }
        }
        append(src[i])
        i++
    }
}
