package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.runtime.MutableState
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.services.PurchaseResult
import com.sytetor.companion.services.PurchaseService
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch

internal class WishlistScreenPurchaseClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val currentUser: FirebaseUser?,
    private val purchaseService: PurchaseService,
    private val track: Track,
    private val wishlistItems: MutableState<List<Track>>,
    private val totalValue: MutableState<Double>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // With no signed-in user the click does nothing and no purchase is attempted.
            val user = currentUser ?: return@launch
            val result = purchaseService.processPurchase(track, user.uid, fromWishlist = true)
            // Any non-Success result leaves the wishlist and total unchanged.
            if (result is PurchaseResult.Success) {
                // Drop the purchased track from the wishlist and recompute the total
                // Drops every entry with the same trackId, including duplicates. A new list is
                // assigned so the state change is seen.
                wishlistItems.value = wishlistItems.value.filter { it.trackId != track.trackId }
                // Recomputed from the filtered list. For example, prices 1.99, 0.0 and 4.99, after
                // buying the 1.99 track, give 4.99.
                var sum = 0.0
                for (element in wishlistItems.value) {
                    sum += element.price
                }
                totalValue.value = sum
            }
        }
    }
}
