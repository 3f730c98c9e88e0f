package com.sytetor.companion.ui.theme

import androidx.compose.ui.graphics.Color

// The names some screens use for the same colours.
val byMEPurple = ByMEPurple
val byMEGreen = ByMEGreen
val byMERed = ByMERed
val green = Color(0xFF4CAF50)
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val darkBackground = DarkBackground
val darkSurfaceVariant = DarkSurfaceVariant
