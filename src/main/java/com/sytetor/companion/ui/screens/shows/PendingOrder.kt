package com.sytetor.companion.ui.screens.shows

/**
 * Represents a pending order.
 */
data class PendingOrder(
    val orderId: String = "",
    val showId: String? = null,
    val showName: String? = null,
    val items: List<OrderItem> = emptyList(),
    val totalCents: Int = 0,
    val createdAt: Long = 0L,
    val status: String = "pending_pickup"
)
