/*
 * Holds one detected user's shop, identity, source and detection record; every field has a
 * default, so an instance can be built with no arguments.
 */
package com.sytetor.companion.ui.screens.scan

/**
 * totalDetections starts at 1, not 0; detectedShowTitle and profileImageURL stay null unless
 * given.
 */
data class DetectedUser(
    val userId: String = "",
    val shopName: String = "Unknown Shop",
    val displayName: String = "",
    val bymeId: String = "",
    val sourceType: String = "user",
    val itemCount: Int = 0,
    val detectedAt: Long = 0L,
    val lastDetected: Long = 0L,
    val totalDetections: Int = 1,
    val detectedMethod: String = "proximity",
    val detectedPlatform: String = "unknown",
    val detectedShowTitle: String? = null,
    val profileImageURL: String? = null
)
