/*
 * Runs a bound Android service that advertises a short ID suffix over Bluetooth LE and
 * periodically scans for other devices advertising the same service UUID. It turns each sighting
 * into a nearby-user entry filled in from Firestore. The scan callback fills detectedBeacons, and
 * after each 5-second scan processDetectedBeacons merges those beacons with users found through
 * the active_users presence collection. It resolves their profiles and carrylists, writes
 * detection records and copies their carrylist items into the current user's data. A separate
 * 5-second loop started in onCreate follows the user's attendingShows and moves purchased items
 * into the carrylist when a show ends. Results reach bound clients through StateFlows, and all
 * Firestore work runs on one IO scope that onDestroy cancels.
 */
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
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await


// Bluetooth LE advertising and scanning service, with the lookup of the show a user is attending.
class BLEService : Service() {

    // Bluetooth
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Assigned only in onCreate, and only when Bluetooth is on at that moment. When it stays null,
     * startAdvertising and startScanning log and return, and nothing assigns it later in the
     * service's life.
     */
    private var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * The same binder is handed to every client that binds, so all clients reach one service
     * instance and observe the same flows and state.
     */
    private val binder = LocalBinder()

    // Firebase
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    // Firebase/Firestore for hybrid discovery
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()
    // Service scope for long-running operations
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "BLEService"
        // Used as the advertised service UUID, as the key for the service data and as the scan
        // filter, so only devices advertising this UUID reach scanCallback.
        private val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("00001234-0000-1000-8000-00805F9B34FB")
        // For the first 300,000 ms (5 minutes) after startScanning, a scan pass starts every
        // 10,000 ms. After that, passes start every 300,000 ms.
        private const val INITIAL_SCAN_DURATION = 300000L
        private const val INITIAL_SCAN_PERIOD = 10000L
        private const val NORMAL_SCAN_INTERVAL = 300000L
    }
    // State
    private val _isAdvertising = MutableStateFlow(false)
    /**
     * Set true as soon as startAdvertising hands the request to the advertiser, before the system
     * confirms it. advertiseCallback resets it to false when the start fails.
     */
    val isAdvertising: StateFlow<Boolean> = _isAdvertising

    private val _isScanning = MutableStateFlow(false)
    /**
     * Also the loop condition of the scan job. Setting it false, by stopScanning or by a scan
     * failure, ends the loop at its next check.
     */
    val isScanning: StateFlow<Boolean> = _isScanning

    // Detected users
    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())
    /**
     * Replaced as a whole after each processing pass. The GPS show detection inserts its channel
     * at index 0 of whatever list is current at that moment.
     */
    val nearbyUsers: StateFlow<List<NearbyUser>> = _nearbyUsers

    // Show timer states
    private val _activeShows = MutableStateFlow<List<ShowTimer>>(emptyList())
    /**
     * Rebuilt by the show monitor on every 5-second pass, holding only the attended shows that
     * have not yet ended.
     */
    val activeShows: StateFlow<List<ShowTimer>> = _activeShows

    // Current show state for GPS-based attendance
    private var currentShowInfo: CurrentShowInfo? = null

    // Detection history
    private val detectionHistory = mutableMapOf<String, DetectedUserHistory>()
    /**
     * The map is keyed by user ID, so a later sighting of the same user replaces the earlier entry
     * rather than adding one. This flow is republished from the map's values after each change.
     */
    private val _detectionHistory = MutableStateFlow<List<DetectedUserHistory>>(emptyList())
    val detectionHistoryFlow: StateFlow<List<DetectedUserHistory>> = _detectionHistory

    /**
     * Guards against starting a second BLE scan while the 5-second scan launched by performScan is
     * still running. It is cleared when that scan is stopped or when scanning is stopped.
     */
    private var isScanInProgress = false
    /**
     * Holds the loop job started by the most recent startScanning call; stopScanning cancels it.
     */
    private var scanJob: Job? = null
    /**
     * Reference point for choosing between the fast and the slow scan interval. startScanning
     * resets it, so every call restarts the fast phase.
     */
    private var scanStartTime = 0L
    /**
     * Started once from onCreate and cancelled only from onDestroy.
     */
    private var showMonitorJob: Job? = null
    // MediaPlayer for Tada sound
    private var tadaPlayer: MediaPlayer? = null


    // Callbacks
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(TAG, "Advertising started successfully")
        }

        // Rolls back the optimistic true set by startAdvertising, so observers see that nothing is
        // being advertised.
        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Advertising failed with error: $errorCode")
            _isAdvertising.value = false
        }
    }

    /**
     * Receives only results that passed the SERVICE_UUID filter set in performScan. Each result's
     * service data is read as the other device's ID suffix.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without service data under SERVICE_UUID are ignored. The bytes are decoded
            // with the platform default charset and trimmed, which turns the six bytes sent by
            // startAdvertising back into the suffix text.
            result.scanRecord?.getServiceData(SERVICE_UUID)?.let { data ->
                val bymeId = String(data).trim()
                val rssi = result.rssi

                // Keyed by the decoded suffix, so repeated sightings of one device overwrite its
                // entry with the latest RSSI. Entries stay until stopScanning clears the map, so
                // every later processing pass handles them again. The show ID is stored as null
                // because the advertisement carries none.
                detectedBeacons[bymeId] = BeaconInfo(bymeId, rssi, null)

                Log.d(TAG, "Detected: $bymeId (RSSI: $rssi)")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error: $errorCode")
            // Marks scanning as stopped, which also ends the scan loop at its next check. A new
            // startScanning call is needed to resume.
            _isScanning.value = false
        }
    }

    /**
     * Obtains the LE advertiser and scanner, then starts the show monitor. The monitor runs
     * whether or not Bluetooth is available.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize Bluetooth
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        // When Bluetooth is off here, the advertiser and scanner stay null for the whole life of
        // the service, because no other code assigns them.
        if (bluetoothAdapter.isEnabled) {
            bluetoothLeAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
            Log.d(TAG, "BLE initialized")
        }

        // Start monitoring live shows
        startShowMonitoring()

    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind returns the same LocalBinder instance.
        return binder
    }

    /**
     * Stops advertising, scanning and the show loop first, then releases the sound player. The
     * coroutine scope is cancelled last, which also cancels any Firestore calls still pending in
     * it.
     */
    override fun onDestroy() {
        // Clean up
        stopAdvertising()
        stopScanning()
        stopShowMonitoring()
        tadaPlayer?.release()
        serviceScope.cancel()
        super.onDestroy()
    }
    /**
     * Starts a continuous, non-connectable advertisement carrying the last six characters of
     * bymeId under SERVICE_UUID. In parallel, it refreshes the current show and the presence
     * document. For example, an ID ending in ABC123 is advertised as the six bytes of ABC123.
     * processDetectedBeacons on a scanning device then matches that text against the ends of USERS
     * document IDs.
     */
    fun startAdvertising(bymeId: String) {
        // Null when Bluetooth was off in onCreate. In that case nothing is advertised, and neither
        // the show lookup nor the presence broadcast runs.
        if (bluetoothLeAdvertiser == null) {
            Log.e(TAG, "BLE Advertiser not available")
            return
        }

        // Get current show before advertising
        serviceScope.launch {
            // Runs concurrently with the advertising setup below, so advertising can start before
            // the show lookup finishes. A failed or empty lookup keeps any show already set, such
            // as the one being attended.
            currentShowInfo = getCurrentUserShow(bymeId) ?: currentShowInfo
            // Keeps the flow in step with currentShowInfo. broadcastPresenceToFirebase reads that
            // field next to decide whether to add show fields.
            _currentShow.value = currentShowInfo

            // Broadcast presence to Firebase
            broadcastPresenceToFirebase()
        }

        // Balanced mode and medium power with no timeout, so advertising runs until
        // stopAdvertising is called or the service is destroyed.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(false)
            .setTimeout(0)  // No timeout - advertise continuously
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()

        // Service UUID plus the last 6 characters of the ID as service data
        val dataToSend = bymeId.takeLast(6)

        // The device name is left out, so the packet carries only the service UUID and the short
        // service data.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(SERVICE_UUID)
            .addServiceData(SERVICE_UUID, dataToSend.toByteArray())
            .build()

        // The same advertiseCallback object must later be passed to stopAdvertising to stop this
        // advertisement.
        bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
        _isAdvertising.value = true

        Log.d(TAG, "Started advertising with data: $dataToSend (${dataToSend.length} bytes)")
    }


    /**
     * Passes the callback registered in startAdvertising. When the advertiser is null, nothing is
     * stopped, but the flow still reports that advertising is off.
     */
    fun stopAdvertising() {
        bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        _isAdvertising.value = false
        Log.d(TAG, "Stopped advertising")
    }

    /**
     * Observable copy of currentShowInfo. startAdvertising, setAttendingShow and
     * clearAttendingShow each set both together.
     */
    private val _currentShow = MutableStateFlow<CurrentShowInfo?>(null)
    val currentShow: StateFlow<CurrentShowInfo?> = _currentShow

    /**
     * Looks for a show whose channelId equals the given ID and whose status is live, then reads
     * that channel's shop profile for its name. Returns null when there is no live show or when
     * any Firestore call fails. endTime is startTime plus the duration in minutes: a 90-minute
     * show starting at T ends at T + 5,400,000 ms.
     */
    private suspend fun getCurrentUserShow(bymeId: String): CurrentShowInfo? {
        return try {
            val userId = bymeId
            val now = System.currentTimeMillis()

            val showsQuery = firestore.collection("shows")
                .whereEqualTo("channelId", userId)
                .whereEqualTo("status", "live")
                .get()
                .await()

            // When several shows are live, the first document returned is used; the query sets no
            // ordering.
            val activeShow = showsQuery.documents.firstOrNull()

            if (activeShow != null) {
                val showId = activeShow.id
                // A missing title becomes Live Show, and a missing channelId falls back to the ID
                // used in the query, so the profile lookup below always has a document ID.
                val showTitle = activeShow.getString("title") ?: "Live Show"
                val channelId = activeShow.getString("channelId") ?: userId

                // startTime may be stored as a Timestamp or as a Long
                val startTime = try {
                    // getTimestamp throws when the field holds something other than a Timestamp,
                    // which sends a stored number to the getLong branch. A missing field falls
                    // back to the current time.
                    activeShow.getTimestamp("startTime")?.toDate()?.time ?: now
                } catch (e: Exception) {
                    activeShow.getLong("startTime") ?: now
                }

                // A missing duration defaults to 60 minutes, giving endTime = startTime +
                // 3,600,000 ms. durationMinutes is a Long, so the product is computed in Long.
                val durationMinutes = activeShow.getLong("duration") ?: 60L
                val endTime = startTime + (durationMinutes * 60 * 1000)

                // Get shop name
                val profileDoc = firestore.collection("USERS")
                    .document(channelId)
                    .collection("profile")
                    .document("shop")
                    .get()
                    .await()

                // The shop name comes only from USERS/{channelId}/profile/shop. A missing document
                // or field gives Shop.
                val shopName = profileDoc.getString("shopName") ?: "Shop"

                CurrentShowInfo(
                    showId = showId,
                    showName = showTitle,
                    channelId = channelId,
                    channelShopName = shopName,
                    startTime = startTime,
                    endTime = endTime
                )
            } else {
                null
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error getting current show", e)
            null
        }
    }


    /**
     * Sets the attended show from caller-supplied values rather than from Firestore. The window is
     * four hours from now (endTime = now + 14,400,000 ms), and channelShopName is set to the show
     * name. It then launches channel detection for that show in the background, so it returns
     * before the channel appears in nearbyUsers.
     */
    fun setAttendingShow(showId: String, showName: String, channelId: String) {
        Log.d(TAG, "🎤 Setting attending show: $showName ($showId)")

        val showInfo = CurrentShowInfo(
            showId = showId,
            showName = showName,
            channelId = channelId,
            channelShopName = showName,
            startTime = System.currentTimeMillis(),
            endTime = System.currentTimeMillis() + 4 * 60 * 60 * 1000
        )

        // Both the field and the flow are set before the launch, so a presence broadcast made
        // after this call includes the new show.
        currentShowInfo = showInfo
        _currentShow.value = showInfo

        // Auto-detect the channel at the attended show
        serviceScope.launch {
            autoDetectChannelAtShow(showId, showName, channelId)
        }
    }

    /**
     * Lets clients bound through onBind call the service's public methods and read its flows
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BLEService = this@BLEService
    }


    /**
     * Auto-detect channel at music show using GPS proximity
     */
    private suspend fun autoDetectChannelAtShow(showId: String, showName: String, channelId: String) {
        // Without a signed-in user, no detection happens. A user attending their own show is also
        // skipped below, so nobody lists themselves.
        val currentUserId = auth.currentUser?.uid ?: return
        
        // Don't detect yourself
        if (channelId == currentUserId) {
            Log.d("BLEService", "🎤 Skipping self-detection at own show")
            return
        }
        
        // Any exception thrown before the list update, including one from checkWishlistStatus,
        // ends the detection with only a log. In that case nearbyUsers and the history stay
        // unchanged.
        try {
            Log.d("BLEService", "🎤 GPS Auto-detecting channel at show: $showName")
            
            // Load channel data from Firebase
            val channelDoc = firestore.collection("USERS")
                .document(channelId)
                .get()
                .await()
            
            val profileDoc = firestore.collection("USERS")
                .document(channelId)
                .collection("profile")
                .document("shop")
                .get()
                .await()
            
            // The name falls back from the shop profile through the user document's shopName,
            // displayName and username, ending at Artist.
            val shopName = profileDoc.getString("shopName") 
                ?: channelDoc.getString("shopName")
                ?: channelDoc.getString("displayName")
                ?: channelDoc.getString("username")
                ?: "Artist"
            
            // A missing isChannel flag counts as a channel here, while processDetectedBeacons
            // counts it as not a channel.
            val isChannel = channelDoc.getBoolean("isChannel") ?: true
            // The profile image and hero image prefer the shop profile and fall back to the user
            // document; both may end up null.
            val profileImageURL = profileDoc.getString("profileImageURL") 
                ?: channelDoc.getString("profileImageURL")
            
            val heroURL = profileDoc.getString("heroURL") 
                ?: channelDoc.getString("heroURL")
            
            // Load channel's show carrylist
            val showTracks = loadChannelShowCarrylist(channelId, showId)
            
            // Check which tracks current user already has in wishlist
            val tracksWithWishlistStatus = checkWishlistStatus(showTracks, currentUserId)
            
            Log.d("BLEService", "🎤 Channel $shopName has ${tracksWithWishlistStatus.size} tracks for this show")
            
            // Create NearbyUser for the channel with show info
            val gpsDetectedChannel = NearbyUser(
                bymeId = channelId,
                userId = channelId,
                username = shopName,
                rssi = 0, // No BLE signal - GPS detection
                distance = 0.0,
                isChannel = isChannel,
                tracks = tracksWithWishlistStatus,
                showId = showId,
                showName = showName,
                channelShopName = shopName,
                isLiveShow = true
            )
            
            // Add to detected users
            val currentUsers = _nearbyUsers.value.toMutableList()
            currentUsers.removeAll(ChannelUserMatcher(channelId)) // Remove existing if present
            currentUsers.add(0, gpsDetectedChannel) // Add at top
            // The next processDetectedBeacons pass builds its list from scratch without
            // GPS-detected channels, so this entry lasts only until that pass publishes.
            _nearbyUsers.value = currentUsers
            
            // Add to detection history
            detectionHistory[channelId] = DetectedUserHistory(
                bymeId = channelId,
                userId = channelId,
                username = shopName,
                isChannel = isChannel,
                totalTracks = tracksWithWishlistStatus.size,
                lastSeen = System.currentTimeMillis(),
                showId = showId,
                profileImageURL = profileImageURL,
                heroURL = heroURL,
                shopName = shopName,
                rssi = 0,
                estimatedDistance = 0.0
            )
            // The channel enters the history with rssi 0 and estimated distance 0.0, which
            // distanceCategory reports as Close.
            _detectionHistory.value = detectionHistory.values.toList()
            
            // Store to Firebase
            storeGPSShowDetection(
                channelId = channelId,
                userId = currentUserId,
                channelName = shopName,
                atShow = true,
                showId = showId,
                showTitle = showName,
                itemCount = tracksWithWishlistStatus.size,
                profileImageURL = profileImageURL
            )
            
            Log.d("BLEService", "🎤 ✅ GPS Auto-detected channel: $shopName at $showName with ${tracksWithWishlistStatus.size} tracks")
            
        } catch (e: Exception) {
            Log.e("BLEService", "🎤 Error auto-detecting channel at show", e)
        }
    }
    
    /**
     * Load channel's show carrylist
     * Searches: USERS/{channelId}/on_device, tracks, carrylist
     */
    private suspend fun loadChannelShowCarrylist(channelId: String, showId: String): List<TrackMatch> {
        // Merges the channel's on_device, tracks and carrylist subcollections in that order. When
        // a document ID appears in more than one collection, the earliest one wins: a track
        // present in both on_device and carrylist keeps its on_device version.
        val allTracks = mutableListOf<TrackMatch>()
        val seenTrackIds = mutableSetOf<String>()
        
        try {
            // PRIMARY: Load from on_device
            val onDeviceSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("on_device")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel on_device has ${onDeviceSnapshot.size()} tracks")

            for (doc in onDeviceSnapshot.documents) {
                // An ID is only recorded when parsing succeeds. A document with no data in one
                // collection can therefore still be taken from a later collection.
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            // Also load from tracks
            val tracksSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("tracks")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel tracks has ${tracksSnapshot.size()} tracks")

            for (doc in tracksSnapshot.documents) {
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            // Also load from carrylist
            val carrylistSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("carrylist")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel carrylist has ${carrylistSnapshot.size()} tracks")

            for (doc in carrylistSnapshot.documents) {
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            android.util.Log.d("BLEService", "🎤 Total channel tracks loaded: ${allTracks.size}")

        } catch (e: Exception) {
            android.util.Log.e("BLEService", "🎤 Error loading channel music", e)
            // A failure in any of the three reads discards the tracks already gathered and returns
            // an empty list.
            return emptyList()
        }
        
        return allTracks
    }


    /**
     * Builds a TrackMatch from loosely named fields, trying several alternative keys for each. The
     * type comes from type, trackType or musicType, and otherwise from detectMusicType. A missing
     * price becomes 0.0 here, while loadUserCarrylistWithTypes uses 50.0.
     */
    private fun parseTrackDocument(doc: DocumentSnapshot, channelId: String): TrackMatch? {
        // Returns null for a document without data, and the callers then skip it.
        val data = doc.data ?: return null
        
        val trackType = (data["type"] as? String)
            ?: (data["trackType"] as? String)
            ?: (data["musicType"] as? String)
            ?: detectMusicType(data)
        
        // Only ep and album read a count. The count comes from a Long totalTracks, then the size
        // of a tracks list, then 1, so an album with no totalTracks and a 12-entry tracks list
        // gets 12. Firestore integers arrive as Long, so a totalTracks stored as a double is not
        // read and falls through to the list size.
        val totalTracks = when (trackType) {
            "mix" -> 1
            "ep", "album" -> (data["totalTracks"] as? Long)?.toInt()
                ?: (data["tracks"] as? List<*>)?.size
                ?: 1
            else -> 1
        }
        
        return TrackMatch(
            trackId = doc.id,
            title = data["title"] as? String
                ?: data["mixName"] as? String
                ?: data["collectionName"] as? String
                ?: "Unknown",
            artist = data["artistName"] as? String
                ?: data["artist"] as? String
                ?: data["mixedBy"] as? String
                ?: "Unknown",
            type = trackType,
            totalTracks = totalTracks,
            tracks = if (trackType == "ep" || trackType == "album") data["tracks"] as? List<Map<String, Any>> else null,
            imageURL = data["imageURL"] as? String
                ?: data["artworkUrl"] as? String
                ?: data["coverUrl"] as? String,
            audioURL = data["audioURL"] as? String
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
        // Writes two merged documents: the channel under the user's detected collection, and the
        // user under the show's attendees. A failure of the first write skips the second, and both
        // failures are only logged.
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
            
            // The image key is only added when an image is known, so the merge keeps any image
            // stored earlier.
            if (profileImageURL != null) {
                detectedData["sourceProfileImage"] = profileImageURL
            }
            
            // Because of the merge, totalDetections rises by 1 on each call and detectedAt is
            // reset to server time each time. Existing fields not listed in the map are kept.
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
            
            // The attendance document is keyed by user ID, so repeated detections at one show
            // update a single attendee document.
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
        // Only the show state is cleared. Entries already added to nearbyUsers and the detection
        // history for that show stay in place.
        currentShowInfo = null
        _currentShow.value = null
    }
    
    // Check if currently at show
    val isAtShow: Boolean
        get() = currentShowInfo != null
    
    // Get current show ID
    val currentShowId: String?
        get() = currentShowInfo?.showId

    /**
     * Starts a loop that runs a 5-second scan and then waits. The wait is 10 s for the first 5
     * minutes after this call and 5 minutes after that: 2 minutes in, the wait is 10,000 ms; 6
     * minutes in, it is 300,000 ms. The loop ends when the job is cancelled or _isScanning turns
     * false.
     */
    fun startScanning() {
        if (bluetoothLeScanner == null) {
            android.util.Log.e("BLEService", "BLE Scanner not available")
            return
        }
        
        // Reset on each call, so calling again restarts the fast phase.
        scanStartTime = System.currentTimeMillis()
        _isScanning.value = true
        
        scanJob = serviceScope.launch {
            var scanCount = 0
            while (isActive && _isScanning.value) {
                // Elapsed time is measured before each pass, so the last fast pass can start just
                // under 5 minutes in.
                val timeSinceStart = System.currentTimeMillis() - scanStartTime
                val interval = if (timeSinceStart < INITIAL_SCAN_DURATION) INITIAL_SCAN_PERIOD else NORMAL_SCAN_INTERVAL // 10s for 5 min, then 5 min
                
                // performScan returns at once, and the scan and its processing continue in their
                // own coroutine. The delay below therefore counts from the start of the scan, not
                // from the end of processing.
                performScan()
                delay(interval)
                scanCount++
                android.util.Log.d("BLEService", "Scan #$scanCount completed, next in ${interval/1000}s")
            }
        }
    }

    /**
     * Runs one low-latency scan filtered to SERVICE_UUID for 5 seconds, then stops it and
     * processes everything in detectedBeacons. It is skipped while a previous scan is still marked
     * in progress.
     */
    private fun performScan() {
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
        
        // Set before the scan starts, so a call during the 5-second window is skipped.
        isScanInProgress = true
        bluetoothLeScanner?.startScan(listOf(filter), scanSettings, scanCallback)
        
        // Stop scan after 5 seconds
        serviceScope.launch {
            // With the fast 10-second interval, this leaves about 5 seconds without scanning
            // between passes.
            delay(5000)
            bluetoothLeScanner?.stopScan(scanCallback)
            // Cleared before processing, so the next pass can start its scan even while this
            // pass's many Firestore calls are still running.
            isScanInProgress = false
            
            // Process detected beacons after scan
            processDetectedBeacons()
        }
    }

    /**
     * Cancels the loop, stops any running scan, forgets all beacons and nearby users, then deletes
     * the presence document in the background. The detection history is kept.
     */
    fun stopScanning() {
        scanJob?.cancel()
        bluetoothLeScanner?.stopScan(scanCallback)
        isScanInProgress = false
        _isScanning.value = false
        detectedBeacons.clear()
        // Observers see an empty list at once, before the presence deletion completes.
        _nearbyUsers.value = emptyList()
        
        // Clear Firebase presence
        serviceScope.launch {
            clearFirebasePresence()
        }
        
        android.util.Log.d("BLEService", "Stopped scanning")
    }

    /**
     * Builds the whole nearbyUsers list anew on each pass. It first takes users found through
     * active_users, which that call also records and syncs, then resolves each BLE beacon to a
     * user. For each beacon it fetches the profile, carrylist and wishlist flags, records the
     * detection and syncs the carrylist. A failure on one beacon is logged and the remaining
     * beacons continue.
     */
    private suspend fun processDetectedBeacons() {
        // Without a signed-in user, the pass does nothing, including the presence broadcast.
        val currentUser = auth.currentUser ?: return
        val currentUserId = currentUser.uid ?: return

        val nearbyUsersList = mutableListOf<NearbyUser>()

        // Get nearby users from Firebase presence
        val firebaseNearbyUsers = scanFirebaseActiveUsers()
        nearbyUsersList.addAll(firebaseNearbyUsers)

        // Broadcast our own presence to Firebase
        broadcastPresenceToFirebase()

        // When nothing was found, the method returns before publishing, so nearbyUsers keeps the
        // previous pass's list.
        if (detectedBeacons.isEmpty() && firebaseNearbyUsers.isEmpty()) return

        // Iterates the concurrent map, so beacons the scan callback adds during this loop may or
        // may not be seen in this pass.
        for ((uidSuffix, beaconInfo) in detectedBeacons) {
            try {
                // Find user by UID suffix
                val usersQuery = firestore.collection("USERS").get().await()
                // The entire USERS collection is read for each beacon. The first document whose ID
                // ends with the suffix is taken: with the suffix ABC123, any user document ID
                // ending in ABC123 matches.
                val matchingUser = usersQuery.documents.find { doc ->
                    doc.id.endsWith(uidSuffix) || doc.id.takeLast(6) == uidSuffix
                }

                if (matchingUser == null) {
                    Log.w(TAG, "No user found with UID ending in: $uidSuffix")
                    continue
                }

                // From here on, the matched document ID is the user ID used for every read and
                // write about this user.
                val userId = matchingUser.id

                // Skip if this is our own user ID
                if (userId == currentUserId) {
                    Log.d(TAG, "⏭️ Skipping self-detection for $userId")
                    continue
                }

                // Get shop information
                val profileDoc = firestore.collection("USERS").document(userId)
                    .collection("profile").document("shop").get().await()

                // The shop name tries the shop profile, then the user document's shopName,
                // username and displayName, and finally Shop plus the last six ID characters, for
                // example Shop ABC123.
                val shopName = profileDoc.getString("shopName") ?: matchingUser.getString("shopName") ?: matchingUser.getString("username") ?: matchingUser.getString("displayName") ?: "Shop ${userId.takeLast(6)}"
                // A missing isChannel flag counts as not a channel here, the opposite of
                // autoDetectChannelAtShow.
                val isChannel = matchingUser.getBoolean("isChannel") ?: false

                // Calculate distance
                val distance = calculateDistance(beaconInfo.rssi)

                // Get show information if available; the show is only kept when its document exists
                var showId: String? = null
                var showName: String? = null
                var isLive = false
                // Show details are only looked up when the beacon carries a show ID. They are kept
                // only when the show document exists. A failed lookup leaves the user without show
                // info but still processed.
                if (beaconInfo.showId != null) {
                    try {
                        val showDoc = firestore.collection("shows").document(beaconInfo.showId!!).get().await()
                        if (showDoc.exists()) {
                            showId = beaconInfo.showId
                            showName = showDoc.getString("title")
                            isLive = showDoc.getString("status") == "live"
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading show info", e)
                    }
                }

                // Load the remote user's carrylist
                val remoteTracks = loadUserCarrylistWithTypes(userId)
                
                // Check wishlist status for the tracks
                val tracksWithWishlistStatus = checkWishlistStatus(remoteTracks, currentUserId)

                // Get byME_ID
                val bymeId = matchingUser.getString("byME_ID") ?:
                matchingUser.getString("byme_ID") ?:
                matchingUser.getString("bymeId") ?:
                userId.takeLast(6)

                // Create nearby user object
                val nearbyUser = NearbyUser(
                    bymeId = bymeId,
                    userId = userId,
                    username = shopName,
                    rssi = beaconInfo.rssi,
                    distance = distance,
                    isChannel = isChannel,
                    tracks = tracksWithWishlistStatus,
                    showId = showId,
                    showName = showName,
                    channelShopName = shopName,
                    isLiveShow = isLive
                )

                // In the history entry below, totalTracks is the number of carrylist documents,
                // not the sum of their track counts.
                nearbyUsersList.add(nearbyUser)

                // Save to detection history
                detectionHistory[userId] = DetectedUserHistory(
                    bymeId = bymeId,
                    userId = userId,
                    username = shopName,
                    isChannel = isChannel,
                    totalTracks = remoteTracks.size,
                    lastSeen = System.currentTimeMillis(),
                    showId = showId,
                    shopName = shopName,
                    rssi = beaconInfo.rssi,
                    estimatedDistance = distance
                )

                // Store detection with metadata
                storeDetectionWithMetadata(
                    userId,
                    currentUserId,
                    shopName,
                    isChannel,
                    showId,
                    showName
                )

                // Auto-sync; counts as a channel at a show only for a channel at a live show
                autoSyncCarrylist(userId, shopName, isChannel && isLive, showId)

                Log.d(TAG, "✅ Detected: $shopName${if (isLive) " at $showName" else ""}")

            } catch (e: Exception) {
                // Exceptions that the helpers do not catch themselves, such as from the USERS
                // read, the profile read or checkWishlistStatus, land here and skip only this
                // beacon.
                Log.e(TAG, "Error processing beacon $uidSuffix", e)
            }
        }

        // Publish the results
        _nearbyUsers.value = nearbyUsersList
        // Both flows are published after the loop, so observers see one update per pass rather
        // than one per beacon.
        _detectionHistory.value = detectionHistory.values.toList()

    }


    // Load user's carrylist with type detection
    private suspend fun loadUserCarrylistWithTypes(userId: String): List<TrackMatch> {
        // Reads only the user's carrylist subcollection. The type comes from the type field or
        // from detectMusicType. For ep or album, the count follows totalTracks, then the tracks
        // list size, then 1. A missing price becomes 50.0, the same as the TrackMatch default. Any
        // failure gives an empty list, so the user still appears, with no tracks.
        return try {
            val tracks = firestore.collection("USERS")
                .document(userId)
                .collection("carrylist")
                .get()
                .await()
                .documents
                .mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null

                    // Try explicit type field first, fall back to auto-detection
                    val type = (data["type"] as? String) ?: detectMusicType(data)

                    // For albums/EPs, try totalTracks field first, then infer from tracks array
                    val trackCount = if (type == "ep" || type == "album") {
                        (data["totalTracks"] as? Long)?.toInt()
                            ?: (data["tracks"] as? List<*>)?.size
                            ?: 1
                    } else 1

                    TrackMatch(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artist = (data["artist"] as? String) ?: (data["artistName"] as? String) ?: "Unknown",
                        type = type,
                        totalTracks = trackCount,
                        tracks = if (type == "ep" || type == "album") {
                            data["tracks"] as? List<Map<String, Any>>
                        } else null,
                        imageURL = data["imageURL"] as? String,
                        audioURL = data["audioURL"] as? String,
                        price = (data["price"] as? Number)?.toDouble() ?: 50.0,
                        genre = data["genre"] as? String ?: "All",
                        channelId = data["channelId"] as? String ?: userId,
                        channelName = data["channelName"] as? String
                    )
                }

            tracks
        } catch (e: Exception) {
            Log.e(TAG, "Error loading carrylist for user $userId", e)
            emptyList()
        }
    }
    
    // Check wishlist status for tracks
    private suspend fun checkWishlistStatus(
        tracks: List<TrackMatch>,
        currentUserId: String
    ): List<TrackMatch> {
        
        // Reads the current user's whole wishlist and carrylist once per call and flags each track
        // whose trackId is a document ID in either one. For example, with wishlist IDs {a} and
        // carrylist IDs {b}, track a gets isInWishlist true and isInCarrylist false. There is no
        // try here, so a read failure propagates to the caller.
        val wishlistSnapshot = firestore.collection("USERS")
            .document(currentUserId)
            .collection("wishlist")
            .get()
            .await()
        
        val wishlistTrackIDs = wishlistSnapshot.documents.map { it.id }.toSet()
        
        val carrylistSnapshot = firestore.collection("USERS")
            .document(currentUserId)
            .collection("carrylist")
            .get()
            .await()
        
        val carrylistTrackIDs = carrylistSnapshot.documents.map { it.id }.toSet()
        
        // copy returns new TrackMatch objects and leaves the input list unchanged.
        return tracks.map { track ->
            track.copy(
                isInWishlist = wishlistTrackIDs.contains(track.trackId),
                isInCarrylist = carrylistTrackIDs.contains(track.trackId)
            )
        }
    }
    
    // Calculate distance from RSSI (rough estimate)
    private fun calculateDistance(rssi: Int): Double {
        // Log-distance estimate with a 1-metre RSSI of -59 and a path-loss exponent of 2: distance
        // = 10^((-59 - rssi) / 20). RSSI -59 gives 1 m, -79 gives 10 m and -99 gives 100 m. Any
        // RSSI stronger than -59 gives less than 1 m.
        val txPower = -59  // Calibrated RSSI at 1 meter
        return 10.0.pow((txPower - rssi) / (10 * 2.0))
    }
    
    // Log detection to Firebase
    private suspend fun logDetectionToFirebase(userId: String, detectedBy: String) {
        // Adds a new auto-ID document under the detector's detections collection on every call, so
        // records accumulate rather than merge. Failures are only logged.
        try {
            val detectionData = hashMapOf(
                "detectedUserId" to userId,
                "detectorUserId" to detectedBy,
                "method" to "ble",
                "timestamp" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                "deviceInfo" to hashMapOf(
                    "model" to android.os.Build.MODEL,
                    "os" to "Android ${android.os.Build.VERSION.RELEASE}"
                )
            )
            
            firestore.collection("USERS")
                .document(detectedBy)
                .collection("detections")
                .add(detectionData)
                .await()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error logging detection", e)
        }
    }

    /**
     * Store detection with full metadata from Firestore
     */
    private suspend fun storeDetectionWithMetadata(
        sourceUserId: String,
        currentUserId: String,
        shopName: String?,
        isChannel: Boolean,
        showId: String?,
        showName: String?
    ) {
        // Reads the source user's document to choose a type and names, then merges one record at
        // USERS/{currentUserId}/detected/{sourceUserId}. A missing document gives an empty map, so
        // the names fall back to shopName and the byME ID to the last six characters of the source
        // ID.
        try {
            // Fetch full user/channel profile from Firestore
            val profile = firestore.collection("USERS")
                .document(sourceUserId)
                .get()
                .await()
            val data = profile.data ?: emptyMap<String, Any>()

            // The caller's isChannel takes precedence over the seller flag read from the document.
            val sourceType = when {
                isChannel -> "channel"
                data["roles.seller"] == true -> "seller"
                else -> "user"
            }

            val displayName = data["username"] as? String
                ?: data["displayName"] as? String
                ?: shopName

            val byMeId = data["byME_ID"] as? String
                ?: data["byme_ID"] as? String
                ?: data["bymeId"] as? String
                ?: sourceUserId.takeLast(6) // Fallback

            // The show fields are written even when null, so a detection without a show sets them
            // to null over any show stored earlier. Each call also adds 1 to totalDetections and
            // resets both timestamps to server time.
            val detectionData = hashMapOf(
                "sourceUserId" to sourceUserId,
                "sourceShopName" to displayName,
                "sourceDisplayName" to displayName,
                "sourceBymeId" to byMeId,
                "sourceType" to sourceType,
                "detectedAt" to FieldValue.serverTimestamp(),
                "lastDetected" to FieldValue.serverTimestamp(),
                "detectedPlatform" to "android",
                "detectedMethod" to if (showId != null) "at-show" else "ble-proximity",
                "detectedShowId" to showId,
                "detectedShowTitle" to showName,
                "totalDetections" to FieldValue.increment(1L)
            )

            // Store in detected collection
            firestore.collection("USERS")
                .document(currentUserId)
                .collection("detected")
                .document(sourceUserId)
                .set(detectionData, SetOptions.merge())
                .await()

            Log.d("BLEService", "📍 Stored detection: $shopName ($sourceType)")
        } catch (e: Exception) {
            Log.e("BLEService", "Error storing detection metadata", e)
        }
    }

    /**
     * Client-side carrylist sync: Pull items from source user into My carrylist.
     *
     * Pulls the source user's carrylist from Firestore and copies the items that
     * are not yet owned into the current user's data.
     *
     * PAID items → stored in Firestore USERS/{uid}/carrylist/{keyId}
     * FREE items → stored in Firestore USERS/{uid}/owned_keys/{keyId} and also
     *              in USERS/{uid}/carrylist/{keyId}
     */
    private suspend fun autoSyncCarrylist(
        sourceUserId: String,
        sourceShopName: String?,
        isChannelAtShow: Boolean,
        currentShowId: String?
    ) {
        val currentUserId = auth.currentUser?.uid ?: return

        // Reads happen in this order: their carrylist (stopping when it is empty), their profile,
        // then this user's owned_keys and carrylist. The last two become skip sets, built once
        // before the loop.
        try {
            Log.d(TAG, "🔄 V2.7 Client-side sync from \"$sourceShopName\" ($sourceUserId)...")

            // 1. Pull their carrylist from Firestore
            val theirCarrylistSnap = firestore.collection("USERS")
                .document(sourceUserId)
                .collection("carrylist")
                .get()
                .await()

            if (theirCarrylistSnap.isEmpty) {
                Log.d(TAG, "   ⏭️ Source carrylist is empty")
                return
            }

            Log.d(TAG, "   📦 Source has ${theirCarrylistSnap.size()} items")

            // 2. Get source user profile for metadata
            val sourceProfile = firestore.collection("USERS")
                .document(sourceUserId)
                .get()
                .await()
            val sourceData = sourceProfile.data ?: emptyMap()
            // The byME ID falls back to the last six source ID characters in upper case, so an ID
            // ending in abc123 gives ABC123. storeDetectionWithMetadata uses the same fallback
            // without changing case.
            val sourceBymeId = (sourceData["byME_ID"] as? String)
                ?: (sourceData["byme_ID"] as? String)
                ?: sourceUserId.takeLast(6).uppercase()
            val sourceDisplayName = (sourceData["username"] as? String)
                ?: (sourceData["displayName"] as? String)
                ?: sourceShopName

            // 3. Get current user's owned keys and carrylist to avoid duplicates
            val ownedKeysSnap = firestore.collection("USERS")
                .document(currentUserId)
                .collection("owned_keys")
                .get()
                .await()
            val ownedKeyIds = ownedKeysSnap.documents.map { it.id }.toSet()

            val myCarrylistSnap = firestore.collection("USERS")
                .document(currentUserId)
                .collection("carrylist")
                .get()
                .await()
            // Both document IDs and key_id fields count as present, so an entry stored under
            // another document ID but carrying this key_id is also recognised.
            val myCarrylistKeyIds = myCarrylistSnap.documents.flatMap { doc ->
                listOfNotNull(doc.id, doc.getString("key_id"))
            }.toMutableSet()

            // show_name is taken from the show this device attends, while show_id comes from the
            // caller's currentShowId.
            val currentShowName = _currentShow.value?.showName

            var carryCount = 0
            var freeCount = 0
            var skippedOwned = 0
            var skippedExists = 0

            // 4. Process each item
            for (doc in theirCarrylistSnap.documents) {
                val data = doc.data ?: continue
                // A key_id field in the item overrides the document ID as the key for every write
                // below.
                val keyId = data["key_id"] as? String ?: doc.id
                val priceCents = (data["price_cents"] as? Long) ?: 0L
                // A positive price_cents wins: 2500 cents gives 25.0. Otherwise the price field is
                // used, and a missing price gives 0.0, which makes the item free.
                val priceRands = if (priceCents > 0) priceCents / 100.0 else (data["price"] as? Number)?.toDouble() ?: 0.0
                // An explicit is_free of true makes the item free even when it has a positive
                // price.
                val isFree = (data["is_free"] as? Boolean) == true || priceRands <= 0.0

                // Skip if already owned
                if (ownedKeyIds.contains(keyId)) {
                    // Owned keys are skipped whatever their price.
                    Log.d(TAG, "   ⏭️ Already owned: $keyId")
                    skippedOwned++
                    continue
                }

                // Skip paid items that are already in carrylist
                if (myCarrylistKeyIds.contains(keyId) && !isFree) {
                    // Only paid items are skipped here. Free items already in the carrylist go on
                    // to be written again to owned_keys and the carrylist with merge.
                    Log.d(TAG, "   ⏭️ Already in carrylist: $keyId")
                    skippedExists++
                    continue
                }

                if (isFree) {
                    // ─── FREE → On Device (owned_keys) ───────────────────
                    val ownedKeyData = hashMapOf<String, Any?>(
                        "key_id" to keyId,
                        "title" to (data["title"] ?: "Untitled"),
                        "artist_name" to (data["artist_name"] ?: data["artistName"] ?: "Unknown"),
                        "cover_url" to data["cover_url"],
                        "type" to (data["type"] ?: "track"),
                        "vault_ref" to (data["vault_ref"] ?: "ALL_MUSIC/tracks/items/$keyId"),
                        "original_artist_uid" to (data["original_artist_uid"] ?: sourceUserId),
                        "obtained_method" to "free",
                        "obtained_from" to sourceUserId,
                        "obtained_at" to FieldValue.serverTimestamp(),
                        "track_refs" to data["track_refs"],
                        "track_titles" to data["track_titles"],
                        "tracks" to data["tracks"],
                        "audio_url" to (data["audio_url"] ?: data["audioURL"]),
                        "duration_seconds" to (data["duration_seconds"] ?: data["duration"]),
                        "can_resell" to true,
                        "price_cents" to 0,
                        "is_free" to true
                    )

                    // Merged into owned_keys under the key ID. Entries whose value is null in the
                    // map are written as null fields.
                    firestore.collection("USERS")
                        .document(currentUserId)
                        .collection("owned_keys")
                        .document(keyId)
                        .set(ownedKeyData, SetOptions.merge())
                        .await()

                    freeCount++
                    Log.d(TAG, "   🎁 FREE → owned_keys: ${data["title"]}")
                }

                // ─── My CarryList entry (paid and free) ───────
                val carrylistData = hashMapOf<String, Any?>(
                    "key_id" to keyId,
                    "key_ref" to (data["key_ref"] ?: "USERS/$sourceUserId/owned_keys/$keyId"),
                    "title" to (data["title"] ?: "Untitled"),
                    "artist_name" to (data["artist_name"] ?: data["artistName"] ?: "Unknown"),
                    "cover_url" to data["cover_url"],
                    "type" to (data["type"] ?: "track"),
                    "price_cents" to (data["price_cents"] ?: (priceRands * 100).toLong()),
                    "price" to priceRands,
                    "is_free" to isFree,
                    "seller_uid" to currentUserId,
                    "original_artist_uid" to (data["original_artist_uid"] ?: sourceUserId),
                    "label_uid" to data["label_uid"],
                    // Source info
                    "detected_from" to sourceUserId,
                    "detected_from_byme_id" to sourceBymeId,
                    "detected_from_name" to sourceDisplayName,
                    "show_id" to currentShowId,
                    "show_name" to currentShowName,
                    // Content
                    "track_titles" to (data["track_titles"] ?: emptyList<String>()),
                    "track_count" to (data["track_count"] ?: (data["track_titles"] as? List<*>)?.size ?: 0),
                    "tracks" to data["tracks"],
                    "audio_url" to (data["audio_url"] ?: data["audioURL"]),
                    "duration_seconds" to (data["duration_seconds"] ?: data["duration"]),
                    // Timestamps
                    "added_at" to FieldValue.serverTimestamp(),
                    "trackSource" to if (currentShowId != null) "show" else "proximity"
                )

                // Written for both free and paid items. seller_uid is the current user, and
                // key_ref points to the source's owned_keys when the item gives no reference of
                // its own.
                firestore.collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(keyId)
                    .set(carrylistData, SetOptions.merge())
                    .await()

                // Only paid items count toward carryCount; free items were already counted in
                // freeCount.
                if (!isFree) {
                    carryCount++
                    Log.d(TAG, "   📦 PAID → carrylist: ${data["title"]} (R$priceRands)")
                }

                // Track locally to avoid duplicates in same sync
                myCarrylistKeyIds.add(keyId)
            }

            // The summary lists only non-zero counts, so a pass where everything was already owned
            // logs just that count.
            val summary = mutableListOf<String>()
            if (freeCount > 0) summary.add("$freeCount free → On Device")
            if (carryCount > 0) summary.add("$carryCount paid → Carrylist")
            if (skippedOwned > 0) summary.add("$skippedOwned already owned")
            if (skippedExists > 0) summary.add("$skippedExists already in carrylist")

            Log.d(TAG, "   ✅ Sync complete: ${summary.joinToString(", ")}")

        } catch (e: Exception) {
            Log.e(TAG, "Error in autoSyncCarrylist", e)
        }
    }

    /**
     * AUTO-SYNC CARRYLIST
     * ✅ At a show: takes the items with this showId, or the full carrylist if there are none
     * ✅ Otherwise: prefers sourceType: "user" items, then owned items, then the full carrylist
     * ✅ MARKS "detectedFrom" with source user ID
     * ✅ SKIPS items already detected from the same source
     * ✅ TRANSFERS free items automatically
     * ✅ CHECKS wishlist for matches
     */
    private suspend fun autoSyncCarrylistLegacy(
        sourceUserId: String,
        sourceShopName: String,
        isChannelAtShow: Boolean,
        currentShowId: String?
    ) {
        val currentUserId = auth.currentUser?.uid
            ?: return

        try {
            Log.d("BLEService", "🔄 [LEGACY] Auto-syncing carrylist from \"$sourceShopName\" ($sourceUserId)...")

            // 1. Get THEIR carrylist - FILTER by sourceType and show
            val carrylistRef = firestore
                .collection("USERS")
                .document(sourceUserId)
                .collection("carrylist")

            // Each fallback query runs only when the previous one returned no documents, so a
            // proximity sync makes at most three reads here and a show sync at most two.
            var theirCarrylistSnap = if (isChannelAtShow && currentShowId != null) {
                // ✅ CHANNEL AT SHOW: Get ALL items with this showId
                Log.d("BLEService", "   🎤 Channel at show - trying showId: $currentShowId")
                carrylistRef
                    .whereEqualTo("showId", currentShowId)
                    .get()
                    .await()
                .let { result ->
                    // If showId filter finds nothing, fall back to full carrylist
                    if (result.isEmpty) {
                        Log.d("BLEService", "   ⚠️ No show-specific items, getting full carrylist...")
                        carrylistRef.get().await()
                    } else result
                }
            } else {
                // ✅ PROXIMITY DETECTION: Prefer sourceType == "user" items
                Log.d("BLEService", "   📡 Proximity detection - filtering sourceType != 'channel'")
                carrylistRef
                    .whereEqualTo("sourceType", "user")
                    .get()
                    .await()
                .let { result ->
                    // If no "user" items found, fall back to owned items
                    if (result.isEmpty) {
                        Log.d("BLEService", "   ⚠️ No sourceType='user' items, trying owned items...")
                        carrylistRef
                            .whereEqualTo("owned", true)
                            .get()
                            .await()
                    } else result
                }.let { result ->
                    // Final fallback: get entire carrylist
                    if (result.isEmpty) {
                        carrylistRef.get().await()
                    } else result
                }
            }

            val theirItemCount = theirCarrylistSnap.size()
            Log.d("BLEService", "   📦 They have $theirItemCount items in carrylist (filtered)")

            if (theirCarrylistSnap.isEmpty) {
                Log.d("BLEService", "   ⏭️ No carrylist items to sync")
                return
            }

            // 2. Get THEIR USER profile (for artist attribution)
            val sourceUserDoc = firestore
                .collection("USERS")
                .document(sourceUserId)
                .get()
                .await()

            val sourceUserData = sourceUserDoc.data ?: emptyMap<String, Any>()

            // 3. Get CURRENT USER's wishlist (for matching)
            val wishlistSnap = firestore
                .collection("USERS")
                .document(currentUserId)
                .collection("wishlist")
                .get()
                .await()

            // Wishlist IDs are only used to log matches below; nothing is written for them.
            val wishlistIds = wishlistSnap.documents.map { it.id }.toSet()

            // 4. Process each item from THEIR carrylist
            var syncedCount = 0
            var skippedCount = 0
            var freeTransferred = 0
            val wishlistMatches = mutableListOf<String>()

            for (doc in theirCarrylistSnap.documents) {
                val theirItem = doc.data ?: continue
                // An itemId field overrides the document ID as the key in the current user's
                // carrylist.
                val itemId = theirItem["itemId"] as? String ?: doc.id

                // 5. Check if already detected from this source (SKIP if so)
                val existingItem = firestore
                    .collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(itemId)
                    .get()
                    .await()

                // Only a match on detectedFrom skips the item. An existing item detected from a
                // different source is overwritten by the merge below, and detectedFrom then names
                // this source.
                if (existingItem.exists()) {
                    val existingDetectedFrom = existingItem.getString("detectedFrom")
                    if (existingDetectedFrom == sourceUserId) {
                        Log.d("BLEService", "   ⏭️ Already detected from this source: $itemId")
                        skippedCount++
                        continue
                    }
                }

                // 6. Check if free → transfer immediately
                val price = (theirItem["price"] as? Number)?.toDouble() ?: 0.0
                // Exactly 0.0 counts as free, and so does a missing or non-numeric price.
                val isFree = (price == 0.0)
                // A priced item from a channel at a show becomes artist-direct; the same item met
                // by proximity becomes p2p-near.
                val saleType = if (isFree) "free" else (if (isChannelAtShow) "artist-direct" else "p2p-near")

                // ✅ Determine source type
                val carrySourceType = if (isChannelAtShow) "channel" else (theirItem["sourceType"] as? String ?: "user")

                // ✅ BUILD carrylist item with ALL musical taste data preserved
                val carrylistItem = hashMapOf<String, Any?>(
                    // CORE TRACKING
                    "itemId" to itemId,
                    "sourceType" to carrySourceType,
                    "isDetected" to true,
                    "detectedFrom" to sourceUserId,
                    "detectedBymeId" to (sourceUserData["bymeId"] as? String ?: "unknown"),
                    "detectedAt" to FieldValue.serverTimestamp(),
                    "detectedShopName" to sourceShopName,
                    "detectedMethod" to if (currentShowId != null) "at-show" else "ble-proximity",

                    // ARTIST ATTRIBUTION - PRESERVE from their carrylist
                    "originalUploadedBy" to (theirItem["uploadedBy"] ?: theirItem["channelId"] ?: sourceUserId),
                    "originalArtistId" to (theirItem["artistId"] ?: theirItem["channelId"] ?: theirItem["uploadedBy"] ?: sourceUserId),
                    "originalArtistName" to (theirItem["artist"] ?: theirItem["artistName"] ?: sourceUserData["displayName"] ?: "Unknown"),

                    // PURCHASE STATUS
                    "owned" to false,
                    "canResell" to false,
                    "saleType" to saleType,

                    // MUSICAL TASTE (CRITICAL - preserve from their item)
                    "genre" to (theirItem["genre"] as? String ?: "Unknown")
                )

                // ✅ PRESERVE showId if present
                if (currentShowId != null) {
                    carrylistItem["detectedShowId"] = currentShowId
                }

                // ✅ PRESERVE lastShowEndTime
                if (theirItem["lastShowEndTime"] != null) {
                    carrylistItem["lastShowEndTime"] = theirItem["lastShowEndTime"]
                }

                // ✅ PRESERVE downloadAvailableAfter
                if (theirItem["downloadAvailableAfter"] != null) {
                    carrylistItem["downloadAvailableAfter"] = theirItem["downloadAvailableAfter"]
                }

                // ✅ PRESERVE ALL other non-null fields from their carrylist
                for ((key, value) in theirItem) {
                    // Fields already set above win over the source's fields of the same name, so
                    // detectedFrom, owned and sourceType keep this device's values.
                    if (!carrylistItem.containsKey(key) && value != null) {
                        carrylistItem[key] = value
                    }
                }

                // 7. Save to MY carrylist
                firestore
                    .collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(itemId)
                    .set(carrylistItem, SetOptions.merge())
                    .await()

                syncedCount++
                Log.d("BLEService", "   ✅ Synced: $itemId")

                // 8. Auto-transfer free items
                if (isFree) {
                    Log.d("BLEService", "   💚 FREE ITEM - marking as owned")
                    // A second write after the merge sets owned to true for free items. update
                    // fails when the document is missing, but the set just above created it.
                    firestore
                        .collection("USERS")
                        .document(currentUserId)
                        .collection("carrylist")
                        .document(itemId)
                        .update(
                            mapOf(
                                "owned" to true,
                                "purchasedAt" to FieldValue.serverTimestamp(),
                                "purchaseType" to "free"
                            )
                        )
                        .await()
                    freeTransferred++
                }

                // 9. Check wishlist
                if (itemId in wishlistIds) {
                    val musicTitle = theirItem["title"] as? String ?: "Unknown"
                    wishlistMatches.add(musicTitle)
                    Log.d("BLEService", "   ⭐ WISHLIST MATCH: $musicTitle")
                }
            }

            Log.d("BLEService", "✅ Sync complete: $syncedCount synced, $skippedCount skipped, $freeTransferred free items")
            if (wishlistMatches.isNotEmpty()) {
                Log.d("BLEService", "⭐ ${wishlistMatches.size} WISHLIST MATCHES: ${wishlistMatches.joinToString(", ")}")
            }

        } catch (e: Exception) {
            Log.e("BLEService", "Error in autoSyncCarrylist", e)
        }
    }

    /**
     * Add track to user's wishlist in Firestore
     */
    suspend fun addToWishlist(track: TrackMatch, fromUserId: String?) {
        // Without a signed-in user, the call returns without writing or throwing.
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        try {
            val wishlistData = hashMapOf<String, Any?>(
                "trackId" to track.trackId,
                "title" to track.title,
                "artist" to track.artist,
                "artistName" to track.artist,
                "type" to track.type,
                "totalTracks" to track.totalTracks
            )

            // Add optional fields if present
            track.tracks?.let { wishlistData["tracks"] = it }
            track.imageURL?.let { wishlistData["imageURL"] = it }
            track.audioURL?.let { wishlistData["audioURL"] = it }

            // Add pricing and commerce fields
            wishlistData["price"] = track.price
            wishlistData["genre"] = track.genre
            // The track's channelId wins, and fromUserId is used only when it is null; fromUserId
            // may itself be null.
            wishlistData["channelId"] = track.channelId ?: fromUserId
            track.channelName?.let { wishlistData["channelName"] = it }

            wishlistData["addedToWishlist"] = FieldValue.serverTimestamp()
            wishlistData["source"] = "ble_detection"
            wishlistData["detectedFromUser"] = fromUserId

            // A plain set without merge replaces any existing wishlist document for this track ID.
            firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .document(track.trackId)
                .set(wishlistData)
                .await()

            Log.d(TAG, "Added ${track.type} to wishlist: ${track.title}")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding to wishlist", e)
            // Unlike the other writers in this class, the error is rethrown, so the caller sees
            // the failure.
            throw e
        }
    }

    /**
     * Remove track from wishlist
     */
    suspend fun removeFromWishlist(trackId: String) {
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        try {
            // Deleting a document that does not exist succeeds in Firestore, so removing a track
            // that is not on the wishlist completes normally.
            firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .document(trackId)
                .delete()
                .await()
        } catch (e: Exception) {
            Log.e(TAG, "Error removing from wishlist", e)
        }
    }

    /**
     * Add FREE track to user's owned_keys
     *
     * @param track: TrackMatch to add
     * @param sourceUserId: UID of user who shared it (optional)
     */
    suspend fun autoAddFreeTrackToOwnedKeys(track: TrackMatch, sourceUserId: String? = null) {
        // Only tracks priced at 0.0 or less are written. A TrackMatch built with the default price
        // of 50.0 is ignored.
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        // Only process if price is 0 (FREE)
        if (track.price > 0.0) {
            return  // Not free, ignore
        }

        try {
            val ownedKeyData = hashMapOf<String, Any?>(
                "key_id" to track.trackId,
                "title" to track.title,
                "artist_name" to track.artist,
                "artistName" to track.artist,
                "type" to track.type,
                "vault_type" to track.type,
                "totalTracks" to track.totalTracks,

                // Pricing info
                "price_cents" to 0,
                "is_free" to true,

                // Acquisition method
                "obtained_method" to "free",
                "obtained_at" to FieldValue.serverTimestamp(),
                "can_resell" to true
            )

            // Add optional fields
            track.tracks?.let { ownedKeyData["tracks"] = it }
            track.imageURL?.let { ownedKeyData["imageURL"] = it }
            track.audioURL?.let { ownedKeyData["audioURL"] = it }

            // Add commerce fields
            ownedKeyData["genre"] = track.genre
            // channelId falls back to the source user, then to the current user's own ID.
            ownedKeyData["channelId"] = track.channelId ?: (sourceUserId ?: userId)
            track.channelName?.let { ownedKeyData["channelName"] = it }

            // Record who shared it
            sourceUserId?.let {
                ownedKeyData["obtained_from"] = it
                // The original artist is the track's channel when it is known, and otherwise the
                // user who shared it.
                ownedKeyData["original_artist_uid"] = track.channelId ?: it
            }

            // A plain set without merge replaces any existing owned key document with the same ID.
            firestore.collection("USERS")
                .document(userId)
                .collection("owned_keys")
                .document(track.trackId)
                .set(ownedKeyData)
                .await()

            Log.d(TAG, "✅ Free ${track.type} added to owned_keys: ${track.title}")

        } catch (e: Exception) {
            Log.e(TAG, "Error adding free track to owned_keys", e)
        }
    }


    private fun startShowMonitoring() {
        // Polls every 5 seconds. It reads the signed-in user's attendingShows, then each show, and
        // either handles the show's end or adds a countdown timer. The timer list is replaced on
        // each pass, and a signed-out user leaves activeShows unchanged.
        showMonitorJob = serviceScope.launch {
            while (isActive) {
                try {
                    val user = auth.currentUser
                    if (user != null) {
                        val userDoc = firestore.collection("USERS").document(user.uid).get().await()
                        // A missing or non-list field gives no shows.
                        val attendingShows = userDoc.get("attendingShows") as? List<String> ?: emptyList()

                        val timers = mutableListOf<ShowTimer>()
                        attendingShows.forEach { showId ->
                            val showDoc = firestore.collection("shows").document(showId).get().await()
                            if (showDoc.exists()) {
                                // A missing startTime counts as 0, which puts the end far in the
                                // past, so the show is handled as ended.
                                val startTime = showDoc.getTimestamp("startTime")?.toDate()?.time ?: 0L
                                val duration = showDoc.getLong("duration")?.toInt() ?: 60
                                // For a show starting at T with a duration of 90, endTime is T +
                                // 5,400,000 ms.
                                val endTime = startTime + (duration * 60 * 1000)
                                val now = System.currentTimeMillis()

                                if (now >= endTime) {
                                    // An ended show is handled on every pass while it stays in
                                    // attendingShows. After the first pass its purchased items
                                    // have already been moved, so later passes find none to move.
                                    handleShowEnd(showId, user.uid)
                                } else {
                                    val remainingMs = endTime - now
                                    // Whole minutes, rounded down: 125,000 ms left gives 2, and
                                    // anything under 60,000 ms gives 0.
                                    val remainingMinutes = (remainingMs / 1000 / 60).toInt()
                                    timers.add(
                                            ShowTimer(
                                                    showId,
                                                    showDoc.getString("artistName") ?: "Artist",
                                                    showDoc.getString("venueName") ?: "Venue",
                                                    remainingMinutes,
                                                    endTime
                                            )
                                    )

                                    // Prepare Tada for show end (1 minute warning)
                                    if (remainingMinutes == 0 && remainingMs < 60000 && remainingMs > 55000) {
                                        // The 55,000 to 60,000 ms band is five seconds wide, the
                                        // same as the delay between passes, and lies inside the
                                        // last minute.
                                        prepareShowEndNotification(showId)
                                    }
                                }
                            }
                        }
                        // Set only after every show has been read. An exception partway through
                        // skips this line and keeps the previous timers.
                        _activeShows.value = timers
                    }
                } catch (e: Exception) {
                    Log.e("BLEService", "Error monitoring shows", e)
                }
                kotlinx.coroutines.delay(5000) // Check every 5 seconds
            }
        }
    }

    private fun stopShowMonitoring() {
        showMonitorJob?.cancel()
    }

    private fun prepareShowEndNotification(showId: String) {
        try {
            tadaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                )
            }
        } catch (e: Exception) {
            Log.e("BLEService", "Error preparing tada sound", e)
        }
    }

    /**
     * Starts tadaPlayer when one exists, then moves the show's purchased items. Errors in either
     * step are only logged.
     */
    private suspend fun handleShowEnd(showId: String, userId: String) {
        try {
            // Play Tada sound
            tadaPlayer?.start()

            // Move purchased items to carrylist
            movePurchasedToCarrylistWithStructure(showId, userId)

            Log.d("BLEService", "Show $showId ended - items moved to carrylist")
        } catch (e: Exception) {
            Log.e("BLEService", "Error handling show end", e)
        }
    }

    /**
     * Copies each purchasedItems document for this show into the carrylist under the same document
     * ID and deletes the original. Everything goes into one batch, so copies and deletions commit
     * together. A plain set replaces any carrylist document with that ID.
     */
    private suspend fun movePurchasedToCarrylistWithStructure(showId: String, userId: String) {
        val purchasedItems =
                firestore
                        .collection("USERS")
                        .document(userId)
                        .collection("purchasedItems")
                        .whereEqualTo("showId", showId)
                        .get()
                        .await()

        val batch = firestore.batch()

        purchasedItems.documents.forEach { doc ->
            val data = doc.data ?: return@forEach

            // Prepare data with structure for carrylist
            val carrylistData =
                    hashMapOf(*data.map { it.key to it.value }.toTypedArray()).apply {
                        put("status", "active")
                        put("addedToCarrylist", FieldValue.serverTimestamp())
                        // 42 days is 3,628,800,000 ms. The 42L keeps the product in Long
                        // arithmetic.
                        put("expiresAt", System.currentTimeMillis() + (42L * 24 * 60 * 60 * 1000)) // 42 days

                        // Ensure type field exists
                        if (!containsKey("type")) {
                            // Only added when the item has no type; detectMusicType still looks at
                            // trackType first.
                            put("type", detectMusicType(this))
                        }

                        // Remove unlock time
                        remove("unlocksAt")
                    }

            // Add to carrylist subcollection
            val carrylistRef =
                    firestore
                            .collection("USERS")
                            .document(userId)
                            .collection("carrylist")
                            .document(doc.id)

            batch.set(carrylistRef, carrylistData)
            batch.delete(doc.reference)
        }

        batch.commit().await()
    }

    /**
     * Prefers an explicit trackType, then type. Otherwise a non-empty tracks list gives album for
     * 6 or more entries and ep for 1 to 5, mixName or mixedBy gives mix, and anything else is
     * single. A 4-entry tracks list gives ep; 8 entries give album.
     */
    private fun detectMusicType(data: Map<String, Any>): String {
        // Try to determine if it's a single, EP, album, or mix
        val tracks = data["tracks"] as? List<*>
        return when {
            data["trackType"] != null -> data["trackType"] as String
            data["type"] != null -> (data["type"] as String)
            !tracks.isNullOrEmpty() -> if (tracks.size >= 6) "album" else "ep"
            data.containsKey("mixName") || data.containsKey("mixedBy") -> "mix"
            else -> "single"
        }
    }

    /**
     * Merges this user's presence into active_users/{uid} with a fresh server lastSeen.
     * scanFirebaseActiveUsers on other devices uses lastSeen to keep only users active in the last
     * 10 minutes. It is called from startAdvertising and after every scan pass, so presence stays
     * fresh only while one of those keeps running.
     */
    private suspend fun broadcastPresenceToFirebase() {
        val currentUser = auth.currentUser ?: return
        val currentUserId = currentUser.uid ?: return

        try {
            // Fetch the latest display name from Firestore
            val userDoc = firestore.collection("USERS")
                .document(currentUserId)
                .get()
                .await()

            // The name is read from the user document on every call, so a rename shows up in the
            // next broadcast.
            val dbShopName = userDoc.getString("username") ?: userDoc.getString("displayName") ?: "User"
            Log.d(TAG, "📡 Broadcasting presence: displayName=$dbShopName")

            // Broadcast user presence
            val presenceData = hashMapOf<String, Any>(
                "userId" to currentUserId,
                "shopName" to dbShopName,
                "lastSeen" to FieldValue.serverTimestamp(),
                "platform" to "android",
                "appVersion" to "1.0.0"
            )

            // Add show context
            currentShowInfo?.let { show ->
                presenceData["showId"] = show.showId
                presenceData["showName"] = show.showName
                presenceData["atShow"] = true
            }

            // Store in active_users collection
            firestore.collection("active_users")
                .document(currentUserId)
                .set(presenceData, SetOptions.merge())
                .await()

            Log.d(TAG, "📡 Firebase presence broadcasted")

        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting presence to Firebase", e)
        }
    }

    /**
     * Scan Firebase active_users collection
     */
    private suspend fun scanFirebaseActiveUsers(): List<NearbyUser> {
        // Returns users whose active_users lastSeen is within the last 10 minutes (cutoff: now
        // minus 600,000 ms). It skips this user and anyone whose last six ID characters were
        // already seen over BLE. For each remaining user it loads the carrylist and wishlist
        // flags, writes a detection and runs the carrylist sync, so every pass repeats all of this
        // for every active user. Any exception ends the scan and returns the users gathered so
        // far.
        val currentUser = auth.currentUser ?: return emptyList()
        val currentUserId = currentUser.uid ?: return emptyList()
        val firebaseUsers = mutableListOf<NearbyUser>()

        try {
            // Get users active in the last 10 minutes
            val cutoffTime = Timestamp(Date(System.currentTimeMillis() - 10 * 60 * 1000))

            val activeUsers = firestore.collection("active_users")
                .whereGreaterThan("lastSeen", cutoffTime)
                .get()
                .await()

            Log.d(TAG, "📡 Found ${activeUsers.size()} active Firebase users")

            for (doc in activeUsers.documents) {
                val userId = doc.id
                if (userId == currentUserId) continue // Skip self

                val shopName = doc.getString("shopName") ?: "Unknown"
                val platform = doc.getString("platform") ?: "unknown"
                val isAtShow = doc.getBoolean("atShow") ?: false
                val showId = doc.getString("showId")
                val showName = doc.getString("showName")

                // Skip if we already discovered this user via BLE
                val shortUserId = userId.takeLast(6)
                // The check uses the six-character suffix key. Users seen over BLE are instead
                // built by the beacon loop in processDetectedBeacons.
                if (detectedBeacons.containsKey(shortUserId)) {
                    continue
                }

                // Load their carrylist
                val carrylist = loadUserCarrylistWithTypes(userId)
                val enrichedCarrylist = checkWishlistStatus(carrylist, currentUserId)

                // Convert to NearbyUser format (Firebase discovery doesn't have RSSI/distance)
                val nearbyUser = NearbyUser(
                    userId,
                    userId,
                    shopName,
                    -80, // Unknown for Firebase discovery
                    100.0, // Default for internet discovery
                    false, // Channel-to-channel not available via Firebase
                    enrichedCarrylist,
                    showId,
                    showName,
                    shopName,
                    isAtShow
                )

                firebaseUsers.add(nearbyUser)

                // Record the detection
                storeDetectionWithMetadata(userId, currentUserId, shopName, false, showId, showName)

                // Auto-sync their carrylist
                autoSyncCarrylist(userId, shopName, isAtShow, showId)

                Log.d(TAG, "📡 Found Firebase user: $shopName (${platform}) - saved to detected")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error scanning Firebase active_users", e)
        }

        return firebaseUsers
    }

    /**
     * Clear presence from Firebase
     */
    private suspend fun clearFirebasePresence() {
        // Removes the presence document, so other devices stop finding this user on their next
        // query. Without this deletion, they drop the user once lastSeen is more than 10 minutes
        // old.
        try {
            val currentUser = auth.currentUser ?: return
            val currentUserId = currentUser.uid ?: return

            firestore.collection("active_users")
                .document(currentUserId)
                .delete()
                .await()

            Log.d(TAG, "📡 Firebase presence cleared")

        } catch (e: Exception) {
            Log.e(TAG, "Error clearing Firebase presence", e)
        }
    }




    // Beacon tracking
    // Detected beacons tracker
    private val detectedBeacons: MutableMap<String, BeaconInfo> = ConcurrentHashMap()

    // Holds nested data types for beacon, show and detected-user details, plus a binder that gives
    // access to the service.
    // Current show info
    data class CurrentShowInfo(
        val showId: String,
        val showName: String,
        val channelId: String,
        val channelShopName: String,
        val startTime: Long,
        val endTime: Long
    )

    // MARK: - Models
    data class BeaconInfo(
        val bymeId: String,
        val rssi: Int,
        val showId: String? = null,
        val lastSeen: Long = System.currentTimeMillis()
    )

    /**
     * One entry per detected user in detectionHistory. The defaults, rssi -100 and distance 999.0,
     * put an entry without signal data in the Area band. detectCount is not passed by any
     * constructor call in this class, so it stays 1.
     */
    data class DetectedUserHistory(
        val bymeId: String,
        val userId: String,
        val username: String,
        val isChannel: Boolean,
        val totalTracks: Int,
        val lastSeen: Long,
        val showId: String? = null,
        val profileImageURL: String? = null,
        val detectCount: Int = 1,
        val heroURL: String? = null,
        val shopDescription: String? = null,
        val shopName: String? = null,
        val instagramLink: String? = null,
        val twitterLink: String? = null,
        val facebookLink: String? = null,
        val websiteLink: String? = null,
        val rssi: Int = -100,
        val estimatedDistance: Double = 999.0
    ) {
        // Under 5 m is Close, under 20 m is Near, and anything else is Area. With
        // calculateDistance, RSSI -79 (10 m) is Near and RSSI -66 (about 2.2 m) is Close.
        val distanceCategory: String get() = when {
            estimatedDistance < 5.0 -> "Close"
            estimatedDistance < 20.0 -> "Near"
            else -> "Area"
        }

        // Opaque ARGB colours for the same bands as distanceCategory: green, orange, then grey.
        val distanceColor: Long get() = when {
            estimatedDistance < 5.0 -> 0xFF4CAF50  // green
            estimatedDistance < 20.0 -> 0xFFFFA726  // orange
            else -> 0xFF9E9E9E  // grey
        }
    }



    /**
     * Built three ways: from a BLE beacon with measured RSSI and distance, from active_users with
     * fixed values of -80 and 100.0, and for a show channel found by setAttendingShow with 0 and
     * 0.0.
     */
    data class NearbyUser(
        val bymeId: String,
        val userId: String,
        val username: String,
        val rssi: Int,
        val distance: Double,
        val isChannel: Boolean = false,
        val tracks: List<TrackMatch> = emptyList(),
        val showId: String? = null,
        val showName: String? = null,
        val channelShopName: String? = null,
        val isLiveShow: Boolean = false,
        val showLatitude: Double? = null,
        val showLongitude: Double? = null
    )

    /**
     * Countdown for one attended show. remainingMinutes is rounded down, and endTime is in epoch
     * milliseconds.
     */
    data class ShowTimer(
        val showId: String,
        val artistName: String,
        val venueName: String,
        val remainingMinutes: Int,
        val endTime: Long
    )

    /**
     * The wishlist and carrylist flags start false and are set only by checkWishlistStatus,
     * through copy.
     */
    data class TrackMatch(
        val trackId: String,
        val title: String,
        val artist: String,
        val type: String = "single",  // "single", "ep", "mix", "album"
        val totalTracks: Int = 1,
        val tracks: List<Map<String, Any>>? = null,
        val imageURL: String? = null,
        val audioURL: String? = null,
        val price: Double = 50.0,
        val genre: String = "All",
        val isInWishlist: Boolean = false,
        val isInCarrylist: Boolean = false,
        val channelId: String? = null,
        val channelName: String? = null
    ) {
        /**
         * EP and album labels include totalTracks, so an ep with 4 shows EP • 4 TRACKS; any
         * unknown type shows MUSIC.
         */
        fun getDisplayType(): String {
            return when (type) {
                "single" -> "SONG"
                "ep" -> "EP • $totalTracks TRACKS"
                "mix" -> "MIX"
                "album" -> "ALBUM • $totalTracks TRACKS"
                else -> "MUSIC"
            }
        }
    }

}
