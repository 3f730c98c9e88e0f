package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

/**
 * Balances here are Double amounts, unlike the Long cents on User; defaults allow Firestore
 * deserialization.
 */
data class Wallet(
    val userId: String = "", // UID of the wallet owner
    val balance: Double = 0.0, // Current wallet balance
    val pendingBalance: Double = 0.0, // Pending balance
    val lastUpdated: Timestamp = Timestamp.now(), // Last update timestamp
    val transactions: List<Transaction> = emptyList() // List of wallet transactions
)
