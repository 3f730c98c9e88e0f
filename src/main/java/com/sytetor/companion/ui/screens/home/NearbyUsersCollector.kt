/*
 * Collects nearby-user lists into state, and for a non-empty list resets the dialog to the first
 * user and asks for it to be shown.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.sytetor.companion.services.BLEService
import kotlinx.coroutines.flow.FlowCollector

class NearbyUsersCollector(
    private val nearbyUsers: MutableState<List<BLEService.NearbyUser>>,
    private val currentDialogUserIndex: MutableState<Int>,
    private val showNearbyDialog: MutableState<Boolean>
) : FlowCollector<List<BLEService.NearbyUser>> {
    override suspend fun emit(value: List<BLEService.NearbyUser>) {
        setNearbyUsers(nearbyUsers, value)
        // An empty emission still replaces the list but leaves the dialog index and visibility
        // flag as they were.
        if (value.isNotEmpty()) {
            setCurrentDialogUserIndex(currentDialogUserIndex, 0)
            setShowNearbyDialog(showNearbyDialog, true)
        }
    }
}
