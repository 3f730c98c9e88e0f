/*
 * Immutable snapshot of carrylist screen state; the defaults describe an empty list with nothing
 * loading, broadcasting, purchasing or reported.
 */
package com.sytetor.companion.ui.screens.carrylist

import com.sytetor.companion.data.models.Track

data class CarrylistUiState(
    val carrylistTracks: List<Track> = emptyList(),
    val isLoading: Boolean = false,
    val isBroadcasting: Boolean = false,
    val isPurchasing: Boolean = false,
    val purchaseMessage: String? = null,
    val errorMessage: String? = null
)
