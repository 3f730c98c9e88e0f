package com.sytetor.companion.ui.components

import com.sytetor.companion.data.models.Track

/**
 * Second do-nothing track callback, identical in behaviour to the first.
 */
internal object ExpandableTrackCardNoOp2 : (Track) -> Unit { override fun invoke(it: Track) {} }
