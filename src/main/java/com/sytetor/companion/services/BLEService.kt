package com.sytetor.companion.services

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Bluetooth LE advertising and scanning service, with the lookup of the show a user is attending.
class BLEService : Service() {

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null

    private val binder = LocalBinder()

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "BLEService"
        private val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("00001234-0000-1000-8000-00805F9B34FB")
        // 300000 ms is five minutes; 10000 ms is ten seconds.
        private const val INITIAL_SCAN_DURATION = 300000L
        private const val INITIAL_SCAN_PERIOD = 10000L
        private const val NORMAL_SCAN_INTERVAL = 300000L
    }
    // State
    private val _isAdvertising = MutableStateFlow(false)
    val isAdvertising: StateFlow<Boolean> = _isAdvertising

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())
    val nearbyUsers: StateFlow<List<NearbyUser>> = _nearbyUsers

    private val _activeShows = MutableStateFlow<List<ShowTimer>>(emptyList())
    val activeShows: StateFlow<List<ShowTimer>> = _activeShows

    private var currentShowInfo: CurrentShowInfo? = null
    private val detectedBeacons = mutableMapOf<String, BeaconInfo>()

    private val detectionHistory = mutableMapOf<String, DetectedUserHistory>()
    private val _detectionHistory = MutableStateFlow<List<DetectedUserHistory>>(emptyList())
    val detectionHistoryFlow: StateFlow<List<DetectedUserHistory>> = _detectionHistory

    private var isScanInProgress = false
    private var scanJob: Job? = null
    private var scanStartTime = 0L
    private var showMonitorJob: Job? = null
    private var tadaPlayer: MediaPlayer? = null


    // Callbacks
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(TAG, "Advertising started successfully")
        }

        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Advertising failed with error: $errorCode")
            _isAdvertising.value = false
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Only adverts carrying service data under SERVICE_UUID are counted, so the id read
            // here is the six-character suffix sent by startAdvertising, not a full id.
            result.scanRecord?.getServiceData(SERVICE_UUID)?.let { data ->
                val bymeId = String(data).trim()
                val rssi = result.rssi

                // Keyed by that suffix, so a repeat sighting replaces the earlier entry with the
                // latest RSSI, and two ids sharing a suffix collide.
                detectedBeacons[bymeId] = BeaconInfo(bymeId, rssi, null)

                Log.d(TAG, "Detected: $bymeId (RSSI: $rssi)")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error: $errorCode")
            _isScanning.value = false
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Initialize Bluetooth
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        // The advertiser and scanner are fetched only if Bluetooth is on at creation; otherwise
        // they stay null and startAdvertising returns early.
        if (bluetoothAdapter.isEnabled) {
            bluetoothLeAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
            Log.d(TAG, "BLE initialized")
        }

        // Start monitoring live shows
        startShowMonitoring()

    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        // Clean up
        stopAdvertising()
        stopScanning()
        stopShowMonitoring()
        tadaPlayer?.release()
        // Cancelled after the stops, so any pending show lookups are dropped with the service.
        serviceScope.cancel()
        super.onDestroy()
    }
    fun startAdvertising(bymeId: String) {
        if (bluetoothLeAdvertiser == null) {
            Log.e(TAG, "BLE Advertiser not available")
            return
        }

        // Get current show before advertising
        serviceScope.launch {
            // Runs concurrently with the advertising setup below, so advertising can start before
            // the show lookup finishes, and a failed lookup leaves currentShow null.
            currentShowInfo = getCurrentUserShow(bymeId)
            _currentShow.value = currentShowInfo

            // Broadcast presence to Firebase
            broadcastPresenceToFirebase()
        }

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(false)
            .setTimeout(0)  // No timeout - advertise continuously
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()

        // Service UUID plus the last 6 characters of the ID as service data
        val dataToSend = bymeId.takeLast(6)

        // The payload is only the last six characters, e.g. "user_abc123" sends "abc123";
        // toByteArray is UTF-8, so non-ASCII characters take more than one byte each.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(SERVICE_UUID)
            .addServiceData(SERVICE_UUID, dataToSend.toByteArray())
            .build()

        bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
        // Set before the system reports a result; onStartFailure later resets it to false.
        _isAdvertising.value = true

        Log.d(TAG, "Started advertising with data: $dataToSend (${dataToSend.length} bytes)")
    }


    fun stopAdvertising() {
        // Must be the same callback instance passed to startAdvertising for the system to match
        // and stop it.
        bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        _isAdvertising.value = false
        Log.d(TAG, "Stopped advertising")
    }

    private val _currentShow = MutableStateFlow<CurrentShowInfo?>(null)
    val currentShow: StateFlow<CurrentShowInfo?> = _currentShow

    private suspend fun getCurrentUserShow(bymeId: String): CurrentShowInfo? {
        return try {
            // The id passed in is matched directly against the shows' channelId.
            val userId = bymeId
            val now = System.currentTimeMillis()

            val showsQuery = firestore.collection("shows")
                .whereEqualTo("channelId", userId)
                .whereEqualTo("status", "live")
                .get()
                .await()

            // If several shows are live for this channel, only the first returned is used.
            val activeShow = showsQuery.documents.firstOrNull()

            if (activeShow != null) {
                val showId = activeShow.id
                val showTitle = activeShow.getString("title") ?: "Live Show"
                val channelId = activeShow.getString("channelId") ?: userId

                // startTime may be stored as a Timestamp or as a Long
                val startTime = try {
                    // getTimestamp throws when the field holds a number, so the catch reads it as
                    // a Long; a missing field falls back to now.
                    activeShow.getTimestamp("startTime")?.toDate()?.time ?: now
                } catch (e: Exception) {
                    activeShow.getLong("startTime") ?: now
                }

                val durationMinutes = activeShow.getLong("duration") ?: 60L
                // Minutes to milliseconds, e.g. 90 minutes gives an end 5,400,000 ms after start;
                // with no duration the 60 minute default gives 3,600,000 ms.
                val endTime = startTime + (durationMinutes * 60 * 1000)

                // Get shop name
                val profileDoc = firestore.collection("USERS")
                    .document(channelId)
                    .collection("profile")
                    .document("shop")
                    .get()
                    .await()

                val shopName = profileDoc.getString("shopName") ?: "Shop"

                CurrentShowInfo(
                    showId = showId,
                    showTitle = showTitle,
                    channelId = channelId,
                    shopName = shopName,
                    startTime = startTime,
                    endTime = endTime
                )
            } else {
                null
            }

        } catch (e: Exception) {
            // Any failure, including the shop profile read, yields null rather than a partial
            // result.
            Log.e(TAG, "Error getting current show", e)
            null
        }
    }


    fun setAttendingShow(showId: String, showName: String, channelId: String) {
        Log.d(TAG, "🎤 Setting attending show: $showName ($showId)")

        // Without real show times, the window is now to four hours ahead (14,400,000 ms), and the
        // show name also stands in for the shop name.
        val showInfo = CurrentShowInfo(
            showId = showId,
            showTitle = showName,
            channelId = channelId,
            shopName = showName,
            startTime = System.currentTimeMillis(),
            endTime = System.currentTimeMillis() + 4 * 60 * 60 * 1000
        )

        currentShowInfo = showInfo
        _currentShow.value = showInfo

        // Auto-detect the channel at the attended show
        serviceScope.launch {
            autoDetectChannelAtShow(showId, showName, channelId)
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): BLEService = this@BLEService
    }

}
