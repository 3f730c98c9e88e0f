package com.sytetor.companion.data.repository

import com.google.firebase.firestore.ListenerRegistration

/** Removes the Firestore snapshot listener when the transactions flow closes. */
internal class TransactionsRemover(private val buyerListener: ListenerRegistration) : () -> Unit {
    /**
     * Only the buyer listener is held here, so closing the flow removes just that one
     * registration.
     */
    override fun invoke() {
        buyerListener.remove()
    }
}
