/*
 * Collects a flow of detection-history lists and passes each emitted list, together with the held
 * Compose state, to setDetectionHistory.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.sytetor.companion.services.BLEService
import kotlinx.coroutines.flow.FlowCollector

class DetectionHistoryCollector(
    private val detectionHistory: MutableState<List<BLEService.DetectedUserHistory>>
) : FlowCollector<List<BLEService.DetectedUserHistory>> {
    override suspend fun emit(value: List<BLEService.DetectedUserHistory>) {
        setDetectionHistory(detectionHistory, value)
    }
}
