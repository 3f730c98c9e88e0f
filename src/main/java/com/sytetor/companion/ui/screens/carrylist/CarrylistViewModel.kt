/*
 * Keeps the signed-in user's carrylist in uiState through one Firestore snapshot listener on
 * USERS/{uid}/carrylist, mapping each document with toCarrylistTrack. Nothing appears until
 * loadCarrylist is called. Purchases go through PurchaseService, set isPurchasing around the call,
 * and end as a purchaseMessage that stays until clearPurchaseMessage. onCleared detaches the
 * listener.
 */
package com.sytetor.companion.ui.screens.carrylist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.daysUntil
import com.sytetor.companion.data.models.millisOf
import com.sytetor.companion.data.models.toTrack
import com.sytetor.companion.services.PurchaseResult
import com.sytetor.companion.services.PurchaseService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The signed-in user's carrylist, kept in step with USERS/{uid}/carrylist, and its purchases. */
class CarrylistViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val purchaseService = PurchaseService()
    /**
     * The one live listener, replaced on each load and removed when the view model is cleared.
     */
    private var registration: ListenerRegistration? = null

    private val _uiState = MutableStateFlow(CarrylistUiState())
    /**
     * A read-only view of _uiState; only this class updates it.
     */
    val uiState: StateFlow<CarrylistUiState> = _uiState

    fun loadCarrylist() {
        // With no user it only sets errorMessage. No listener is attached and isLoading is left as
        // it was.
        val uid = auth.currentUser?.uid ?: return _uiState.update { it.copy(errorMessage = "Not signed in") }
        _uiState.update { it.copy(isLoading = true) }
        // The old listener is detached before a new one is attached, so repeated loads never stack
        // listeners.
        registration?.remove()
        registration = firestore.collection("USERS").document(uid).collection("carrylist")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error the tracks already held are kept; only loading stops and the
                    // message is set.
                    _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
                    return@addSnapshotListener
                }
                // Documents with null data, or that toCarrylistTrack rejects, are dropped. A null
                // snapshot yields an empty list.
                val tracks = snapshot?.documents?.mapNotNull { doc -> doc.data?.toCarrylistTrack(doc.id) } ?: emptyList()
                _uiState.update { it.copy(carrylistTracks = tracks, isLoading = false, errorMessage = null) }
            }
    }

    fun purchaseTrack(track: Track) {
        viewModelScope.launch {
            _uiState.update { it.copy(isPurchasing = true) }
            // The seller passed on is the track's getEffectiveSellerUid.
            val message = when (val result = purchaseService.processPurchase(track, sellerId = track.getEffectiveSellerUid())) {
                is PurchaseResult.Success ->
                    if (track.price == 0.0) "${track.title} is now On Device" else "Purchased ${track.title}"
                is PurchaseResult.InsufficientFunds ->
                    "Insufficient funds: R%.2f needed, R%.2f available".format(result.required, result.available)
                is PurchaseResult.Error -> "Purchase failed: ${result.message}"
            }
            // With required 12.5 and available 3, the message reads "Insufficient funds: R12.50
            // needed, R3.00 available". A price of exactly 0.0 on success gives the "On Device"
            // wording.
            _uiState.update { it.copy(isPurchasing = false, purchaseMessage = message) }
        }
    }

    fun clearPurchaseMessage() {
        _uiState.update { it.copy(purchaseMessage = null) }
    }

    override fun onCleared() {
        registration?.remove()
    }
}

/** A carrylist document as a Track, with the show, source and added-time fields the filters read. */
internal fun Map<String, Any?>.toCarrylistTrack(id: String): Track? = toTrack()?.copy(
    trackId = id,
    trackSource = this["trackSource"] as? String,
    showId = (this["show_id"] ?: this["showId"] ?: this["fromShow"]) as? String,
    showName = (this["show_name"] ?: this["showName"] ?: this["fromShowName"]) as? String,
    sourceName = (this["detected_from_name"] ?: this["detectedShopName"]) as? String,
    detectedFrom = this["detected_from"] as? String,
    detectedFromBymeId = this["detected_from_byme_id"] as? String,
    addedToCarrylist = millisOf(this["added_at"] ?: this["addedToCarrylist"] ?: this["detectedAt"]),
    daysRemaining = (this["expiresAt"] as? Number)?.let { daysUntil(it.toLong()) } ?: 999,
    videoGeometryJSON = this["videoGeometryJSON"] as? String
)
