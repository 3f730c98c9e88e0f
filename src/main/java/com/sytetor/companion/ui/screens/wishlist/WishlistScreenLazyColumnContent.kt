package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.services.PurchaseService
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal class WishlistScreenLazyColumnContent(
    private val wishlistItems: MutableState<List<Track>>,
    private val totalValue: MutableState<Double>,
    private val scope: CoroutineScope,
    private val currentUser: FirebaseUser?,
    private val purchaseService: PurchaseService,
    private val db: FirebaseFirestore
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item { WishlistScreenLazyItem(wishlistItems, totalValue)(this) }
        lazyListScope.items(wishlistItems.value) { track ->
            WishlistItemCard(track, WishlistScreenPurchaseClick(scope, currentUser, purchaseService, track, wishlistItems, totalValue), { scope.launch {
                // With no signed-in user, nothing is deleted and the list stays unchanged.
                val user = currentUser ?: return@launch
                // Remove the track from the user's Firestore wishlist, then refresh the local list and total
                try {
                    db.collection("USERS").document(user.uid)
                        .collection("wishlist")
                        .document(track.trackId)
                        .delete()
                        .await()
                } catch (e: Exception) {
                    return@launch
                }
                // Runs only after the delete finishes; if it fails, the local list and total stay
                // as they were. Every entry with this trackId is dropped, duplicates included.
                wishlistItems.value = wishlistItems.value.filter { it.trackId != track.trackId }
                // The total is summed again from what remains rather than reduced by one price.
                // For prices 1.99 and 0.99, removing 1.99 leaves 0.99; an empty list gives 0.0.
                var total = 0.0
                for (item in wishlistItems.value) {
                    total += item.price
                }
                totalValue.value = total
            } })
        }
    }
}
