/*
 * Writes the document count of each received query snapshot into the wishlist count state, so an
 * empty snapshot gives zero.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.QuerySnapshot

class WishlistCountListener(
    private val wishlistCount: MutableState<Int>
) : (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        setWishlistCount(wishlistCount, snapshot.size())
    }
}
