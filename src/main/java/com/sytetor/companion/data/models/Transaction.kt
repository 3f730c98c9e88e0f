/*
 * Records one payment for a track, with how its amount is split between parties.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

/**
 * Defaults split 15.0 into seller 1.5, artist 4.5 and fee 9.0, which sum exactly to amount.
 */
data class Transaction(
    val transactionId: String = "",
    val buyerId: String = "",
    val sellerId: String = "",
    val artistId: String = "",
    val trackId: String = "",
    val amount: Double = 15.0,
    val sellerEarnings: Double = 1.5,
    val artistEarnings: Double = 4.5,
    val platformFee: Double = 9.0,
    val timestamp: Timestamp = Timestamp.now(),
    val paymentMethod: String = "wallet",
    val status: TransactionStatus = TransactionStatus.PENDING
)
