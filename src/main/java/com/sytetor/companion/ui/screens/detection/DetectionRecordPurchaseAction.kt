/*
 * Binds one track to a purchase callback, giving a no-argument action that passes that track on
 * when invoked.
 */
package com.sytetor.companion.ui.screens.detection

internal class DetectionRecordPurchaseAction(
    private val onPurchaseTrack: (com.sytetor.companion.data.models.Track) -> Unit,
    private val track: com.sytetor.companion.data.models.Track
) : Function0<Unit> {
    override fun invoke() {
        onPurchaseTrack(track)
    }
}
