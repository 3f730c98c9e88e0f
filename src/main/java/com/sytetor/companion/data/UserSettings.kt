package com.sytetor.companion.data

/**
 * User settings with their default values.
 */
data class UserSettings(
    val carrylistSort: String = "download-date",
    val coverDisplay: String = "video",
    val autoScanEnabled: Boolean = false,
    val autoScanInterval: Int = 60,
    val detectionRange: String = "both",
    val showModeAuto: Boolean = true,
    val newDetectionAlert: String = "sound-vibrate",
    val wishlistMatchAlert: String = "instant",
    val gridLayout: Int = 2
)
