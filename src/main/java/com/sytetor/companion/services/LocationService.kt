/*
 * Tracks the device's location while bound and matches each fix against Firestore shows that have
 * not yet ended, publishing the ones whose venue lies within the radius. Clients bind through
 * LocalBinder, optionally attach a BLEService with setBLEService, then call startLocationTracking.
 * Each fix updates currentLocation, may switch the polling interval, and launches checkNearbyShows
 * on the IO scope. A show with a channel id is handed to the BLEService the first time it is found
 * in range. Every in-range match is written to both the show's and the user's history collections,
 * and onDestroy stops updates before cancelling the scope.
 */
package com.sytetor.companion.services

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Date

/**
 * LocationService - tracks the user's location and detects nearby active shows via GPS
 */
class LocationService : Service() {
    
    companion object {
        private const val TAG = "LocationService"
        /**
         * The 30 s interval applies during the first 10 minutes after tracking starts; after that
         * the 60 s interval is used. The radius test includes the boundary.
         */
        private const val INITIAL_INTERVAL_MS = 30000L // 30 seconds
        private const val NORMAL_INTERVAL_MS = 60000L // 60 seconds
        private const val INITIAL_DURATION_MS = 600000L // 10 minutes
        private const val GEOFENCE_RADIUS_METERS = 1000f // 1 kilometer
    }
    
    private val binder = LocalBinder()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * The SupervisorJob keeps one failed check from cancelling other running checks. The IO
     * dispatcher carries the awaited Firestore calls.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // BLE Service integration
    private var bleService: com.sytetor.companion.services.BLEService? = null

    /**
     * Passing null detaches the service; later first detections then skip the attendance call but
     * are still recorded as detected.
     */
    fun setBLEService(service: com.sytetor.companion.services.BLEService?) {
        bleService = service
        Log.d(TAG, "BLEService connected to LocationService")
    }
    
    // Detection state
    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking
    
    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation
    
    private val _detectedVenues = MutableStateFlow<List<DetectedVenue>>(emptyList())
    val detectedVenues: StateFlow<List<DetectedVenue>> = _detectedVenues

    // Location tracking
    private var locationCallback: LocationCallback? = null
    private var currentLocationRequest: LocationRequest? = null
    /**
     * Reset on each startLocationTracking; updateLocationRequestFrequency measures elapsed time
     * from here.
     */
    private var detectionStartTime: Long = 0

    // Track already detected shows to prevent duplicates
    private val alreadyDetectedShows: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    
    
    inner class LocalBinder : Binder() {
        // Returns this same running instance, so bound clients call its methods and read its flows
        // directly.
        fun getService(): LocationService = this@LocationService
    }
    
    /**
     * distance is in metres, as returned by Location.distanceTo; timestamp is taken when the
     * object is built.
     */
    data class DetectedVenue(
        val venueId: String,
        val venueName: String,
        val showId: String,
        val artistName: String,
        val distance: Float,
        val detectionMethod: String = "GPS",
        val timestamp: Long = System.currentTimeMillis()
    )

    
    override fun onCreate() {
        super.onCreate()
        /**
         * Must run before startLocationTracking, because fusedLocationClient is lateinit and would
         * throw if read first.
         */
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        Log.d(TAG, "LocationService created")
    }
    
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    override fun onDestroy() {
        // Updates are removed before the scope is cancelled; cancelling also stops any check or
        // log write still in progress.
        stopLocationTracking()
        serviceScope.cancel()
        super.onDestroy()
    }
    
    /**
     * Start location tracking with battery-conscious frequency
     */
    fun startLocationTracking() {
        // A second call while tracking does nothing, so duplicate callbacks are never registered.
        if (_isTracking.value) return
        
        // Check permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Location permission not granted")
            return
        }
        
        // Set before the frequency update so that the first request is built with the 30 s initial
        // interval.
        detectionStartTime = System.currentTimeMillis()
        _isTracking.value = true
        
        // Create initial location request with 30-second intervals
        updateLocationRequestFrequency()
        
        // Each fix is stored, may trigger an interval switch, and starts its own check. Slow
        // Firestore queries can therefore overlap.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    _currentLocation.value = location
                    updateLocationRequestFrequency()
                    
                    serviceScope.launch {
                        checkNearbyShows(location)
                    }
                }
            }
        }
        
        // The request is non-null here because the frequency update above either built it or left
        // an earlier one with the same interval.
        fusedLocationClient.requestLocationUpdates(currentLocationRequest!!, locationCallback!!, null)

        Log.d(TAG, "Started location tracking with smart frequency")
        showDebugToast("📍 GPS tracking started")
    }

    // Debug toast helper - shows immediate feedback on the main thread
    private fun showDebugToast(message: String) {
        // Checks run on IO threads, and a Toast must be shown from the main looper, so the message
        // is posted there.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            android.widget.Toast.makeText(this@LocationService, message, android.widget.Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Update location request frequency based on time since tracking started
     */
    private fun updateLocationRequestFrequency() {
        // For example, 540000 ms after the start is below 600000 ms, so the interval is 30000 ms;
        // at 660000 ms it becomes 60000 ms.
        val timeSinceAttend = System.currentTimeMillis() - detectionStartTime
        val isInitialPeriod = timeSinceAttend < INITIAL_DURATION_MS
        
        val newInterval = if (isInitialPeriod) {
            INITIAL_INTERVAL_MS
        } else {
            NORMAL_INTERVAL_MS
        }
        
        // Only update if frequency changed
        if (currentLocationRequest?.interval != newInterval) {
            currentLocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, newInterval)
                .setMinUpdateIntervalMillis(newInterval / 2)
                .setMaxUpdateDelayMillis(newInterval * 2)
                .build()
            
            // Restart location updates with new frequency if already tracking
            if (_isTracking.value && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback!!)
                fusedLocationClient.requestLocationUpdates(currentLocationRequest!!, locationCallback!!, null)
                Log.d(TAG, "Updated location frequency to ${newInterval / 1000}s")
            }
        }
    }
    
    /**
     * Stop location tracking to conserve battery
     */
    fun stopLocationTracking() {
        // The last request and detectionStartTime are kept, but the next start resets the start
        // time.
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        locationCallback = null
        _isTracking.value = false
        Log.d(TAG, "Stopped location tracking")
    }
    
    /**
     * Check for nearby shows within 1km and trigger auto-tagging
     */
    private suspend fun checkNearbyShows(userLocation: Location) {
        try {
            val currentUser = auth.currentUser
            // Without a signed-in user the check returns silently and the published venue list
            // keeps its previous value.
            if (currentUser == null) {
                return
            }
            
            val now = Date()
            // Fetches every show whose endTime is later than the current time, on every fix, and
            // then filters by distance on the device.
            val shows = firestore.collection("shows")
                .whereGreaterThan("endTime", now)
                .get()
                .await()
            
            Log.d(TAG, "Found ${shows.documents.size} active shows")
            if (shows.documents.isNotEmpty()) {
                showDebugToast("🔍 Found ${shows.documents.size} active shows")
            }

            val detectedVenuesList = mutableListOf<DetectedVenue>()

            for (showDoc in shows.documents) {
                val showId = showDoc.id
                val showName = showDoc.getString("title") ?: showDoc.getString("showName") ?: "Unknown"

                // Get coordinates from the nested venue field
                @Suppress("UNCHECKED_CAST")
                val venueCoordinates = showDoc.get("venue.coordinates") as? Map<String, Any>

                if (venueCoordinates == null) {
                    Log.d(TAG, "Show $showName has no venue.coordinates")
                    continue
                }

                // Get and validate coordinate values
                val venueLat = (venueCoordinates["latitude"] as? Number)?.toDouble()
                val venueLng = (venueCoordinates["longitude"] as? Number)?.toDouble()

                if (venueLat == null || venueLng == null) {
                    continue
                }
                
                // Calculate distance
                val venueLocation = Location("").apply {
                    latitude = venueLat
                    longitude = venueLng
                }
                
                val distance = userLocation.distanceTo(venueLocation)
                
                // Check if within 1km
                if (distance <= GEOFENCE_RADIUS_METERS) {
                    val venueName = showDoc.getString("venueName") ?: "Unknown Venue"
                    val artistName = showDoc.getString("artistName") ?: "Unknown Artist"
                    // Falls back to createdBy. When both fields are missing the id is empty, which
                    // blocks auto-attendance, but the venue is still listed and logged.
                    val channelId = showDoc.getString("channelId") ?: showDoc.getString("createdBy") ?: ""
                    val detectedShowName = showDoc.getString("title") ?: showDoc.getString("showName") ?: venueName
                    
                    // Create detected venue
                    val detectedVenue = DetectedVenue(
                        venueId = showDoc.getString("venueId") ?: "",
                        venueName = venueName,
                        showId = showId,
                        artistName = artistName,
                        distance = distance
                    )
                    
                    detectedVenuesList.add(detectedVenue)
                    
                    // AUTO-TAGGING: Only attend show if this is first detection
                    // add is atomic on the concurrent set, so of two overlapping checks only one
                    // attends.
                    if (channelId.isNotEmpty() && alreadyDetectedShows.add(showId)) {
                        
                        // Trigger auto-attendance through BLEService (shared service)
                        bleService?.setAttendingShow(showId, detectedShowName, channelId)

                        Log.d(TAG, "🎤 GPS triggered show detection: $detectedShowName (channel: $channelId)")
                        // TOAST FOR DEBUGGING - Shows immediately when GPS detects show
                        showDebugToast("🎤 GPS DETECTED: $detectedShowName (${distance.toInt()}m away)")
                    }
                    
                    // Store detection event for analytics
                    logGPSDetection(showId, distance)
                    
                    Log.d(TAG, "GPS detected show at $venueName - ${distance.toInt()}m away")
                }
            }
            
            // Replaces the whole list, including with an empty one when nothing is in range. If an
            // exception occurs, the previous list stays.
            _detectedVenues.value = detectedVenuesList
            
        } catch (e: Exception) {
            Log.e(TAG, "Error checking nearby shows", e)
        }
    }
    
    /**
     * Log GPS detection to Firebase for analytics
     */
    private suspend fun logGPSDetection(showId: String, distance: Float) {
        try {
            // Does nothing when no user is signed in.
            val currentUser = auth.currentUser ?: return
            
            val detectionData = hashMapOf(
                "userId" to currentUser.uid,
                "showId" to showId,
                "detectionMethod" to "GPS",
                "distance" to distance,
                "timestamp" to FieldValue.serverTimestamp(),
                "location" to mapOf(
                    "latitude" to (_currentLocation.value?.latitude ?: 0.0),
                    "longitude" to (_currentLocation.value?.longitude ?: 0.0)
                )
            )
            
            // The same map is written to two collections in order. If the first write fails, the
            // exception skips the second.
            firestore.collection("shows").document(showId)
                .collection("gps_detections")
                .add(detectionData)
                .await()
            
            firestore.collection("USERS").document(currentUser.uid)
                .collection("detection_history")
                .add(detectionData)
                .await()
                
        } catch (e: Exception) {
            Log.e(TAG, "Error logging GPS detection", e)
        }
    }
    
    /**
     * Get detection method for a show (GPS, BLE, or both)
     */
    suspend fun getDetectionMethod(showId: String): String {
        // Any non-null coordinates value counts, and beaconId must be a string. A missing document
        // yields "NONE". A read failure, or a beaconId that is not a string, which makes getString
        // throw, yields "UNKNOWN".
        try {
            val showDoc = firestore.collection("shows").document(showId).get().await()
            
            val hasCoordinates = showDoc.get("venue.coordinates") != null
            val hasBLEBeacon = showDoc.getString("beaconId") != null
            
            return when {
                hasCoordinates && hasBLEBeacon -> "BOTH"
                hasCoordinates -> "GPS"
                hasBLEBeacon -> "BLE"
                else -> "NONE"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting detection method", e)
            return "UNKNOWN"
        }
    }
}
