/*
 * Wraps Compose content in a Material 3 theme that always applies the dark scheme below.
 */
package com.cyvevan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Background and surface text share one colour, while muted grey marks secondary content on
 * surfaceVariant.
 */
private val DarkColors = darkColorScheme(
    primary            = Accent,
    onPrimary          = OnAccent,
    background         = Background,
    onBackground       = OnBackground,
    surface            = SurfaceDark,
    onSurface          = OnBackground,
    surfaceVariant     = SurfaceVariantDark,
    onSurfaceVariant   = Muted,
    outline            = OutlineDark,
)

@Composable
fun N16assTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = AppTypography,
        content = content,
    )
}
