/*
 * Fixed ARGB colours for brand accents, text, dark surfaces and cards; Theme.kt maps several of
 * them into the Material colour scheme.
 */
package com.sytetor.companion.ui.theme

import androidx.compose.ui.graphics.Color

val ByMEPurple = Color(0xFF8B5CF6)
val ByMEGreen = Color(0xFF10B981)
val ByMECyan = Color(0xFF7EE7F9)
val ByMERed = Color(0xFFEF4444)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFB8B8CC)
val TextMuted = Color(0xFF8A8AA0)

val DarkBackground = Color(0xFF0F0F1A)
val DarkSurface = Color(0xFF1A1A2E)
val DarkSurfaceVariant = Color(0xFF252540)

/** Translucent card colours laid over the app background. */
object GlassColors {
    // Same colour channels as DarkSurface but a lower alpha byte, so the background shows through
    // cards.
    val cardBackground = Color(0xCC1A1A2E)
    val cardBorder = Color(0x33FFFFFF)
}
