package com.sytetor.companion.ui.screens.detection

/**
 * Shared no-op callback for cards that have no action.
 */
internal object DetectionRecordCardEmptyAction : () -> Unit {
    override fun invoke() {
        // Intentionally empty default action
    }
}
