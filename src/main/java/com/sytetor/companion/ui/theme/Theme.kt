/*
 * Builds one dark Material 3 colour scheme from the palette in Color.kt, and ByMECompanionTheme
 * always applies it to its content, whatever the system's dark-mode setting.
 */
package com.sytetor.companion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val DarkColors = darkColorScheme(
    primary = ByMEPurple,
    onPrimary = TextPrimary,
    secondary = ByMEGreen,
    tertiary = ByMECyan,
    error = ByMERed,
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = TextSecondary
)

/** The app's dark Material theme. */
@Composable
fun ByMECompanionTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
