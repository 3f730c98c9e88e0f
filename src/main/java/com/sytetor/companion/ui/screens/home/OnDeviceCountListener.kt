/*
 * Writes the document count of each received query snapshot into the on-device count state, so an
 * empty snapshot gives zero.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.QuerySnapshot

class OnDeviceCountListener(
    private val onDeviceCount: MutableState<Int>
) : (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        setOnDeviceCount(onDeviceCount, snapshot.size())
    }
}
