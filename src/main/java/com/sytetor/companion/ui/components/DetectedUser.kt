package com.sytetor.companion.ui.components

/** Detected user with its signal strength and optional show details. */
data class DetectedUser(
    val userId: String = "",
    val bymeId: String = "",
    val rssi: Int = 0,
    val showId: String? = null,
    val showName: String? = null,
    val channelShopName: String? = null,
    val isLiveShow: Boolean = false,
    val showLatitude: Double? = null,
    val showLongitude: Double? = null,
    val inCheckoutWindow: Boolean = false,
)
