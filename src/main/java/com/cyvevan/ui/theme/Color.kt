/*
 * Fully opaque colour constants that the dark Material colour scheme is built from.
 */
package com.cyvevan.ui.theme

import androidx.compose.ui.graphics.Color

val Accent        = Color(0xFF55AA88)
val OnAccent      = Color(0xFF000000)
val Background    = Color(0xFF111111)
val SurfaceDark   = Color(0xFF1A1A1A)
val SurfaceVariantDark = Color(0xFF1F1F1F)
val OnBackground  = Color(0xFFEEEEEE)
val Muted         = Color(0xFF888888)
val OutlineDark   = Color(0xFF333333)
