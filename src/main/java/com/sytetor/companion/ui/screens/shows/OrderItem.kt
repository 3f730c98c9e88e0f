package com.sytetor.companion.ui.screens.shows

/**
 * A single item in a pending order.
 */
data class OrderItem(
    val title: String = "",
    val artistName: String = "",
    val variantImage: String? = null,
    val qty: Int = 1,
    val unitPrice: Int = 0
)
