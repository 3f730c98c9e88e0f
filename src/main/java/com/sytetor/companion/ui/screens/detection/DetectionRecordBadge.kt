/*
 * Shows a record's detection method as small 10sp text inside a row slot, with a colour chosen by
 * that method.
 */
package com.sytetor.companion.ui.screens.detection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.sytetor.companion.ui.theme.byMEGreen
import com.sytetor.companion.ui.theme.byMEPurple

/**
 * The record is fixed at construction, so a badge always shows that one record's method.
 */
internal class DetectionRecordBadge(
    private val record: DetectionRecord
) {
    /**
     * BLE detections are tinted byMEPurple; any other method string falls back to byMEGreen.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = record.detectionMethod,
            color = if (record.detectionMethod == "BLE") byMEPurple else byMEGreen,
            fontSize = 10.sp
        )
    }
}
