package com.sytetor.companion.data.models

/**
 * BLE beacon data.
 */
data class BLEBeacon(
    val serviceUUID: String = "byME-2025",
    val userId: String = "",
    val status: String = "selling",
    val timestamp: Long = System.currentTimeMillis()
)
