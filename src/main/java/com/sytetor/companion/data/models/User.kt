/*
 * Holds a Firestore user record; the balance is stored under the wallet_balance field name.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Every property has a default, which gives Firestore the no-argument constructor it needs.
 */
data class User(
    val userId: String = "",
    val username: String = "",
    val email: String = "",
    @get:PropertyName("wallet_balance")
    @set:PropertyName("wallet_balance")
    var walletBalanceCents: Long = 0L,
    val bankDetails: BankDetails? = null,
    val createdAt: Timestamp = Timestamp.now()
)
