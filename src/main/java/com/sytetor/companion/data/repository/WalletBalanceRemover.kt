package com.sytetor.companion.data.repository

import com.google.firebase.firestore.ListenerRegistration

/** Removes the Firestore snapshot listener when the wallet balance flow closes. */
internal class WalletBalanceRemover(private val listener: ListenerRegistration) : () -> Unit {
    /**
     * Runs once the flow is closed; removing the registration stops further snapshot callbacks for
     * the balance.
     */
    override fun invoke() {
        listener.remove()
    }
}
