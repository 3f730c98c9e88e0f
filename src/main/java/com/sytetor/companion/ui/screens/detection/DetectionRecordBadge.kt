package com.sytetor.companion.ui.screens.detection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.sytetor.companion.ui.theme.byMEPurple

internal class DetectionRecordBadge(
    private val record: DetectionRecord
) {
    /**
     * BLE detections are tinted byMEPurple; any other method string falls back to green.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = record.detectionMethod,
            color = if (record.detectionMethod == "BLE") byMEPurple else Color(0xFF10B981),
            fontSize = 10.sp
        )
    }
}
