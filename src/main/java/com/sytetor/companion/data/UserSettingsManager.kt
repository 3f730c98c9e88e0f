/*
 * Keeps the settings in a private SharedPreferences file and publishes them as a StateFlow of
 * whole UserSettings snapshots. Every setter goes through updateSetting, which writes one key,
 * rereads all keys into a new snapshot and emits it.
 */
package com.sytetor.companion.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages user settings with SharedPreferences persistence.
 * Provides reactive StateFlow for settings changes.
 */
class UserSettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "byme_settings",
        Context.MODE_PRIVATE
    )

    /**
     * Declared after prefs because property initializers run in order; swapped, loadSettings would
     * read prefs before it is assigned.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<UserSettings> = _settings

    private fun loadSettings(): UserSettings {
        // Keys and fallbacks mirror the UserSettings defaults and the setters' keys, and the elvis
        // covers getString's nullable result; each key must keep the type it is read as, or the
        // getter throws.
        return UserSettings(
            carrylistSort = prefs.getString("carrylistSort", "download-date") ?: "download-date",
            coverDisplay = prefs.getString("coverDisplay", "video") ?: "video",
            autoScanEnabled = prefs.getBoolean("autoScanEnabled", false),
            autoScanInterval = prefs.getInt("autoScanInterval", 60),
            detectionRange = prefs.getString("detectionRange", "both") ?: "both",
            showModeAuto = prefs.getBoolean("showModeAuto", true),
            newDetectionAlert = prefs.getString("newDetectionAlert", "sound-vibrate") ?: "sound-vibrate",
            wishlistMatchAlert = prefs.getString("wishlistMatchAlert", "instant") ?: "instant",
            gridLayout = prefs.getInt("gridLayout", 2)
        )
    }

    fun updateSetting(key: String, value: Any) {
        val editor = prefs.edit()
        // Only String, Boolean and Int are written; other types fall through unwritten, yet the
        // reload still emits.
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
        }
        editor.apply()
        // apply updates the in-memory map at once, so this reload sees the new value; a snapshot
        // equal to the current one is not re-emitted.
        _settings.value = loadSettings()
    }

    // Convenience methods for each setting
    fun setCarrylistSort(value: String) {
        updateSetting("carrylistSort", value)
    }

    fun setCoverDisplay(value: String) {
        updateSetting("coverDisplay", value)
    }

    fun setAutoScanEnabled(value: Boolean) {
        updateSetting("autoScanEnabled", value)
    }

    fun setAutoScanInterval(value: Int) {
        updateSetting("autoScanInterval", value)
    }

    fun setDetectionRange(value: String) {
        updateSetting("detectionRange", value)
    }

    fun setShowModeAuto(value: Boolean) {
        updateSetting("showModeAuto", value)
    }

    fun setNewDetectionAlert(value: String) {
        updateSetting("newDetectionAlert", value)
    }

    fun setWishlistMatchAlert(value: String) {
        updateSetting("wishlistMatchAlert", value)
    }

    fun setGridLayout(value: Int) {
        updateSetting("gridLayout", value)
    }
}
