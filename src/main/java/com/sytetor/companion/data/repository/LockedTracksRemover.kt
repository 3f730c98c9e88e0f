package com.sytetor.companion.data.repository

import com.google.firebase.firestore.ListenerRegistration

/** Removes the Firestore snapshot listener when the locked-tracks flow closes. */
internal class LockedTracksRemover(private val listener: ListenerRegistration) : () -> Unit {
    /**
     * Runs once the flow is closed; removing the registration stops further snapshot callbacks for
     * locked tracks.
     */
    override fun invoke() {
        listener.remove()
    }
}
