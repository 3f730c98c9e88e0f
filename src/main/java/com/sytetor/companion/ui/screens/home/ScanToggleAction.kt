/*
 * Implements a no-argument function type, so an instance can be handed directly to a click
 * handler. Each call either toggles scanning or requests Bluetooth permissions.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.sytetor.companion.services.BLEService
import com.google.accompanist.permissions.MultiplePermissionsState

/** Toggles Bluetooth scanning or requests missing Bluetooth permissions. */
internal class ScanToggleAction(
    private val bluetoothPermissions: MultiplePermissionsState,
    private val isScanning: MutableState<Boolean>,
    private val bleService: MutableState<BLEService?>
) : () -> Unit {
    override fun invoke() {
        if (bluetoothPermissions.allPermissionsGranted) {
            // The flag is written even when the service holder is null, because the safe call
            // skips only the service method.
            if (readIsScanning(isScanning)) {
                readBleService(bleService)?.stopScanning()
                writeIsScanning(isScanning, false)
            } else {
                readBleService(bleService)?.startScanning()
                writeIsScanning(isScanning, true)
            }
        } else {
            // Only the permission request runs here, so scanning starts on a later call after
            // permissions are granted.
            bluetoothPermissions.launchMultiplePermissionRequest()
        }
    }
}
