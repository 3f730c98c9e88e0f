package com.sytetor.companion.ui.components

import com.sytetor.companion.data.models.Track

/**
 * Default purchase callback of [ExpandableTrackCard]: ignores the track when no action is wired.
 */
internal object ExpandableTrackCardNoPurchase : (Track) -> Unit { override fun invoke(it: Track) {} }
