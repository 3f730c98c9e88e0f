package com.sytetor.companion.services

import android.app.Service
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

class BLEService : Service() {
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    private val firestore = FirebaseFirestore.getInstance()
    
    // Current show state for GPS-based attendance
    private var currentShowInfo: CurrentShowInfo? = null

    // Bluetooth
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private var scanJob: Job? = null
    private var scanStartTime = 0L
    private var isScanInProgress = false

    private val _isScanning = MutableStateFlow(false)
    
    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())
    
    private val _currentShow = MutableStateFlow<CurrentShowInfo?>(null)
    
    // Detected beacons
    private val detectedBeacons = mutableMapOf<String, BeaconInfo>()
    
    /**
     * Returns null when the document has no data.
     */
    private fun parseTrackDocument(doc: DocumentSnapshot, channelId: String): TrackMatch? {
        val data = doc.data ?: return null
        
        // The first string field found wins, in this order. detectMusicType is used only when none
        // of the three is present.
        val trackType = (data["type"] as? String)
            ?: (data["trackType"] as? String)
            ?: (data["musicType"] as? String)
            ?: detectMusicType(data)
        
        // Only "ep" and "album" read a count. Firestore returns whole numbers as Long, which is
        // why the cast is to Long. If no count is stored, the size of the tracks list is used, and
        // failing that 1.
        val totalTracks = when (trackType) {
            "mix" -> 1
            "ep", "album" -> (data["totalTracks"] as? Long)?.toInt()
                ?: (data["tracks"] as? List<*>)?.size
                ?: 1
            else -> 1
        }
        
        return TrackMatch(
            trackId = doc.id,
            trackName = data["title"] as? String
                ?: data["mixName"] as? String
                ?: data["collectionName"] as? String
                ?: "Unknown",
            artistName = data["artistName"] as? String
                ?: data["artist"] as? String
                ?: data["mixedBy"] as? String
                ?: "Unknown",
            trackType = trackType,
            totalTracks = totalTracks,
            tracks = if (trackType == "ep" || trackType == "album") data["tracks"] as? List<*> else null,
            imageUrl = data["imageURL"] as? String
                ?: data["artworkUrl"] as? String
                ?: data["coverUrl"] as? String,
            mp3FilePath = data["audioURL"] as? String
                ?: data["mp3URL"] as? String,
            price = (data["price"] as? Number)?.toDouble() ?: 0.0,
            genre = data["genre"] as? String ?: "All",
            channelId = channelId,
            channelName = data["channelName"] as? String
                ?: data["artistName"] as? String
        )
    }
    
    // Store GPS-based show detection
    private suspend fun storeGPSShowDetection(
        channelId: String, 
        userId: String, 
        channelName: String,
        atShow: Boolean,
        showId: String,
        showTitle: String,
        itemCount: Int = 0,
        profileImageURL: String? = null
    ) {
        try {
            // Store in detected collection
            val detectedData = hashMapOf<String, Any>(
                "sourceUserId" to channelId,
                "sourceShopName" to channelName,
                "sourceType" to "channel",
                "detectedAt" to FieldValue.serverTimestamp(),
                "lastDetected" to FieldValue.serverTimestamp(),
                "detectedPlatform" to "android",
                "detectedMethod" to "gps-show-location",
                "detectedShowId" to showId,
                "detectedShowTitle" to showTitle,
                "isAtShow" to true,
                "totalDetections" to FieldValue.increment(1),
                "trackCount" to itemCount,
                "itemCount" to itemCount
            )
            
            // Optional fields are added only when present, because the map holds non-null values.
            // With merge, an earlier image is kept.
            if (profileImageURL != null) {
                detectedData["sourceProfileImage"] = profileImageURL
            }
            
            // One document per channel for each user. Merge keeps fields that aren't written here,
            // and lets increment add to the stored totalDetections.
            firestore.collection("USERS")
                .document(userId)
                .collection("detected")
                .document(channelId)
                .set(detectedData, SetOptions.merge())
                .await()
            
            // Also log show attendance
            val attendanceData = hashMapOf(
                "userId" to userId,
                "detectedAt" to FieldValue.serverTimestamp(),
                "method" to "gps"
            )
            
            // Keyed by userId, so repeat detections rewrite one attendee document and add no new
            // one.
            firestore.collection("shows")
                .document(showId)
                .collection("attendees")
                .document(userId)
                .set(attendanceData, SetOptions.merge())
                .await()
            
            android.util.Log.d("BLEService", "🎤 GPS detection stored for channel: $channelName at show: $showTitle")
        } catch (e: Exception) {
            android.util.Log.e("BLEService", "🎤 Error storing GPS show detection", e)
        }
    }
    
    // Clear current show
    fun clearAttendingShow() {
        android.util.Log.d("BLEService", "🎤 Clearing attending show")
        // Both are cleared so isAtShow and observers of _currentShow agree.
        currentShowInfo = null
        _currentShow.value = null
    }
    
    // Check if currently at show
    val isAtShow: Boolean
        get() = currentShowInfo != null
    
    // Get current show ID
    val currentShowId: String?
        get() = currentShowInfo?.showId

    fun startScanning() {
        if (bluetoothLeScanner == null) {
            android.util.Log.e("BLEService", "BLE Scanner not available")
            return
        }
        
        // The start time resets on every start, so each restart gets the fast 10 s phase again.
        scanStartTime = System.currentTimeMillis()
        _isScanning.value = true
        
        scanJob = serviceScope.launch {
            var scanCount = 0
            // The loop ends when the job is cancelled or when _isScanning turns false.
            // stopScanning does both.
            while (isActive && _isScanning.value) {
                val timeSinceStart = System.currentTimeMillis() - scanStartTime
                // The first 300000 ms (5 min) after start wait 10 s between scans, then 5 min. At
                // 4 min 59 s elapsed the next wait is 10 s; at 5 min 0 s it becomes 5 min.
                val interval = if (timeSinceStart < 300000) 10000L else 300000L // 10s for 5 min, then 5 min
                
                performScan()
                delay(interval)
                scanCount++
                android.util.Log.d("BLEService", "Scan #$scanCount completed, next in ${interval/1000}s")
            }
        }
    }

    private fun performScan() {
        // A new startScan is skipped while a window is open, so the same callback is never
        // registered twice. The flag is cleared by the delayed stop below.
        if (isScanInProgress) {
            android.util.Log.d("BLEService", "Scan already in progress, skipping...")
            return
        }
        
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        
        val filter = ScanFilter.Builder()
            .setServiceUuid(SERVICE_UUID)
            .build()
        
        isScanInProgress = true
        bluetoothLeScanner?.startScan(listOf(filter), scanSettings, scanCallback)
        
        // Stop scan after 5 seconds
        serviceScope.launch {
            // Each scan window lasts 5 s, which is shorter than the 10 s fast interval, so windows
            // normally finish before the loop asks for the next one.
            delay(5000)
            bluetoothLeScanner?.stopScan(scanCallback)
            isScanInProgress = false
            
            // Process detected beacons after scan
            processDetectedBeacons()
        }
    }

    fun stopScanning() {
        scanJob?.cancel()
        bluetoothLeScanner?.stopScan(scanCallback)
        isScanInProgress = false
        _isScanning.value = false
        detectedBeacons.clear()
        _nearbyUsers.value = emptyList()
        
        // Clear Firebase presence
        serviceScope.launch {
            clearFirebasePresence()
        }
        
        android.util.Log.d("BLEService", "Stopped scanning")
    }
}
