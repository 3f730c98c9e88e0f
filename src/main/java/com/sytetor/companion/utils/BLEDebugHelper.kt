/*
 * Builds a plain-text report of the device's Bluetooth LE support and turns advertising failure
 * codes into readable names. checkBLECapabilities asks the package manager, the default Bluetooth
 * adapter and the build info for their values, appends one "label: value" line for each, logs the
 * report and returns it. getAdvertiseFailureReason is a separate lookup that holds no state.
 * Neither method depends on the other, so they can be called in any order.
 */
package com.sytetor.companion.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/**
 * Utility class to check BLE capabilities on the device
 */
object BLEDebugHelper {
    private const val TAG = "BLEDebug"

    /**
     * If there is no default adapter, each adapter-based line reads false or "Not Available"
     * instead of throwing, because every adapter query uses a safe call with a false fallback.
     */
    fun checkBLECapabilities(context: Context): String {
        val result = StringBuilder()

        // Check if BLE is supported
        val bleSupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        result.append("BLE Supported: $bleSupported\n")

        // Check Bluetooth adapter
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        result.append("Bluetooth Adapter: ${if (bluetoothAdapter != null) "Available" else "Not Available"}\n")
        result.append("Bluetooth Enabled: ${bluetoothAdapter?.isEnabled ?: false}\n")

        // Check advertising support
        val advertiserSupported = bluetoothAdapter?.isMultipleAdvertisementSupported ?: false
        result.append("Multiple Advertisement: $advertiserSupported\n")

        // Check offloaded filtering
        val offloadedFiltering = bluetoothAdapter?.isOffloadedFilteringSupported ?: false
        result.append("Offloaded Filtering: $offloadedFiltering\n")
        
        // Check scan batching support
        val scanBatching = bluetoothAdapter?.isOffloadedScanBatchingSupported ?: false
        result.append("Offloaded Scan Batching: $scanBatching\n")
        
        // Device info
        result.append("Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n")
        result.append("Android Version: ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})\n")

        // The report is logged at debug level and also returned, so a caller can show the same
        // text.
        Log.d(TAG, result.toString())
        return result.toString()
    }

    /**
     * Any code outside the five listed AdvertiseCallback constants, such as 99, gives "Unknown
     * error code: 99".
     */
    fun getAdvertiseFailureReason(errorCode: Int): String {
        return when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "ADVERTISE_FAILED_DATA_TOO_LARGE"
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "ADVERTISE_FAILED_ALREADY_STARTED"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "ADVERTISE_FAILED_INTERNAL_ERROR"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "ADVERTISE_FAILED_FEATURE_UNSUPPORTED"
            else -> "Unknown error code: $errorCode"
        }
    }
}
