package com.sytetor.companion.data.repository

import com.google.firebase.firestore.ListenerRegistration

/** Removes the Firestore snapshot listener when the carrylist flow closes. */
internal class CarrylistRemover(private val listener: ListenerRegistration) : () -> Unit {
    /**
     * Runs once the flow is closed; removing the registration stops further snapshot callbacks for
     * the carrylist.
     */
    override fun invoke() {
        listener.remove()
    }
}
