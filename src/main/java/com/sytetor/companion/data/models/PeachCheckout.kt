/*
 * One checkout's ids, amount, currency and status; currency defaults to ZAR and status to pending.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

data class PeachCheckout(
    val checkoutId: String = "",
    val entityId: String = "",
    val amount: Double = 0.0,
    val currency: String = "ZAR",
    val merchantTransactionId: String = "",
    val status: String = "pending",
    val createdAt: Timestamp = Timestamp.now()
)
