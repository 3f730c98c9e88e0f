/*
 * Packs a wishlist callback with one track into a no-argument action that calls it.
 */
package com.sytetor.companion.ui.components

import com.sytetor.companion.data.models.Track

internal class ExpandableTrackCardAddToWishlist(
    private val onAddToWishlist: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() { onAddToWishlist(track) }
}
