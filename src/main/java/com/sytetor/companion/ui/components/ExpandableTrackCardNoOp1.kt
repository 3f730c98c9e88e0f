package com.sytetor.companion.ui.components

import com.sytetor.companion.data.models.Track

/**
 * Shared callback that ignores the track, usable as a default when no action is wired.
 */
internal object ExpandableTrackCardNoOp1 : (Track) -> Unit { override fun invoke(it: Track) {} }
