/*
 * Writes the document count of each received query snapshot into the carrylist count state, so an
 * empty snapshot gives zero.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.QuerySnapshot

class CarrylistCountListener(
    private val carrylistCount: MutableState<Int>
) : (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        setCarrylistCount(carrylistCount, snapshot.size())
    }
}
