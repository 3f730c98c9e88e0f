/*
 * Holds one detection of another user's source, with its time, signal strength (rssi), method and
 * related tracks. Only tracks is a var, so it can be replaced after the record is built, while
 * every other field stays fixed.
 */
package com.sytetor.companion.ui.screens.detection

import com.sytetor.companion.data.models.Track

data class DetectionRecord(
    val id: String,
    val sourceUserId: String,
    val sourceBymeId: String,
    val sourceShopName: String = "",
    val detectedAt: Long,
    val showName: String?,
    val showId: String?,
    val itemCount: Int,
    val rssi: Int,
    val detectionMethod: String,
    val location: String?,
    var tracks: List<Track>,
    val profileImageURL: String? = null
)
