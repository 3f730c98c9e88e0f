package com.sytetor.companion.ui.components

import com.sytetor.companion.data.models.Track

/**
 * Default wishlist callback of [ExpandableTrackCard]: ignores the track when no action is wired.
 */
internal object ExpandableTrackCardNoAddToWishlist : (Track) -> Unit { override fun invoke(it: Track) {} }
