/*
 * Stops the BLE scan if isScanning is true and starts it otherwise; a null service makes it a
 * no-op, and isScanning is only read here.
 */
package com.sytetor.companion.ui.screens.scan

import androidx.compose.runtime.MutableState
import com.sytetor.companion.services.BLEService

class ToggleScanAction(
    private val bleService: BLEService?,
    private val isScanning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isScanning.value) bleService?.stopScanning()
        else bleService?.startScanning()
    }
}
