/*
 * Robolectric tests of BLEService and LocationService against seeded Firestore documents. They
 * cover five cases: a scanned advert becoming a nearby user with their carrylist synced, a show
 * being attended and its channel listed, an ended show's purchases moving into the carrylist, GPS
 * distance deciding which show is attended, and the wishlist and owned-key writes. Each test that
 * binds services seeds its data first. Because the services' results arrive asynchronously,
 * waitFor polls the main looper until a condition holds or the time runs out.
 */
package com.sytetor.companion

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.Timestamp
import com.sytetor.companion.AppHarness.Companion.done
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.services.LocationService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Not an AppTest, so there is no compose rule. The harness starts without services, and each test
 * binds them only after seeding.
 */
@RunWith(RobolectricTestRunner::class)
class BleServiceTest {
    private val harness = AppHarness()

    @After
    fun close() = harness.close()

    /**
     * Between tries it drains the main looper and sleeps 50 ms of real time so work on other
     * threads can move on. Past the deadline, check throws IllegalStateException naming what was
     * awaited.
     */
    private fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            harness.idle()
            Thread.sleep(50)
        }
    }

    /** An advert carrying the 6-character id suffix as service data under the app's service UUID. */
    private fun advert(suffix: String, rssi: Int): ScanResult {
        val data = suffix.toByteArray()
        // The suffix bytes follow a fixed prefix. One length byte is 3 plus the suffix size: 9 for
        // "ABC123".
        val bytes = byteArrayOf(3, 0x03, 0x34, 0x12, (3 + data.size).toByte(), 0x16, 0x34, 0x12) + data
        // Both adverts use this address, so they differ only in suffix and RSSI.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0L)
    }

    @Test
    fun aBeaconBecomesANearbyUserWithTheirCarrylistSyncedIntoMine() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val me = harness.signUp()
        val other = "remoteUserABC123"
        harness.seed("USERS/$other", mapOf("username" to "Vinyl Vic", "byME_ID" to "000077"))
        harness.seed("USERS/$other/carrylist/paid1", mapOf("title" to "Paid Song", "price" to 30.0, "price_cents" to 3000L))
        harness.seed("USERS/$other/carrylist/free1", mapOf("title" to "Free Song", "is_free" to true, "price" to 0.0))
        harness.seed("USERS/$other/carrylist/owned1", mapOf("title" to "Already Mine", "price" to 0.0))
        harness.seed("USERS/$other/carrylist/album1", mapOf("title" to "Big Album", "price" to 90.0, "tracks" to (1..6).map { mapOf("title" to "T$it") }))
        harness.seed("USERS/$me/wishlist/paid1", mapOf("title" to "Paid Song"))
        harness.seed("USERS/$me/owned_keys/owned1", mapOf("title" to "Already Mine"))
        harness.bindServices()
        val ble = harness.ble

        ble.startScanning()
        assertTrue(ble.isScanning.value)
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // The scan callback is registered asynchronously, so the test polls until the shadow
        // scanner holds one.
        waitFor("the scan to start") { scanner.scanCallbacks.isNotEmpty() }
        val callback: ScanCallback = scanner.scanCallbacks.first()
        // "ABC123" is the last six characters of "remoteUserABC123", which ties this advert to the
        // seeded user.
        callback.onScanResult(ScanSettingsCallbackType, advert("ABC123", -69))
        // My own suffix with a stronger signal; single() below requires that it adds no nearby
        // user.
        callback.onScanResult(ScanSettingsCallbackType, advert(me.takeLast(6), -50))
        waitFor("the scan window to end") { ble.nearbyUsers.value.isNotEmpty() }

        val nearby = ble.nearbyUsers.value.single()
        assertEquals(other, nearby.userId)
        assertEquals("000077", nearby.bymeId)
        assertEquals("Vinyl Vic", nearby.username)
        // The distance expected for RSSI -69, within 0.01.
        assertEquals(3.16, nearby.distance, 0.01)
        val tracks = nearby.tracks.associateBy { it.trackId }
        // paid1 is flagged because my wishlist holds it; free1 is not.
        assertTrue(tracks.getValue("paid1").isInWishlist)
        assertFalse(tracks.getValue("free1").isInWishlist)
        assertEquals("album", tracks.getValue("album1").type)
        assertEquals(6, tracks.getValue("album1").totalTracks)
        assertEquals("Close", ble.detectionHistoryFlow.value.single().distanceCategory)

        val detected = done(harness.db.document("USERS/$me/detected/$other").get())
        assertEquals("000077", detected.getString("sourceBymeId"))
        assertEquals("ble-proximity", detected.getString("detectedMethod"))
        val carrylist = done(harness.db.collection("USERS/$me/carrylist").get()).documents.associateBy { it.id }
        // owned1 is left out because it is already in my owned_keys.
        assertEquals(setOf("paid1", "free1", "album1"), carrylist.keys)
        assertEquals("proximity", carrylist.getValue("paid1").getString("trackSource"))
        assertEquals("Vinyl Vic", carrylist.getValue("paid1").getString("detected_from_name"))
        val owned = done(harness.db.collection("USERS/$me/owned_keys").get()).documents.map { it.id }.toSet()
        // free1, marked is_free, is added to owned_keys next to the seeded owned1.
        assertEquals(setOf("owned1", "free1"), owned)

        ble.stopScanning()
        assertFalse(ble.isScanning.value)
        // Stopping clears the nearby list as well as the scanning flag.
        assertTrue(ble.nearbyUsers.value.isEmpty())
    }

    @Test
    fun attendingAShowPutsItsChannelFirstAsALiveShowUser() {
        val me = harness.signUp()
        harness.seed("USERS/chan1", mapOf("displayName" to "DJ Chan", "isChannel" to true))
        harness.seed("USERS/chan1/profile/shop", mapOf("shopName" to "Chan's Stage"))
        harness.seed("USERS/chan1/on_device/set1", mapOf("title" to "Live Set", "mixName" to "Set One", "price" to 0.0))
        harness.seed("USERS/chan1/tracks/ep1", mapOf("title" to "Short EP", "tracks" to listOf(mapOf("title" to "a"), mapOf("title" to "b"))))
        harness.bindServices()
        val ble = harness.ble

        ble.setAttendingShow("show1", "Friday Live", "chan1")
        assertEquals("show1", ble.currentShowId)
        waitFor("the channel to be detected") { ble.nearbyUsers.value.isNotEmpty() }

        val channel = ble.nearbyUsers.value.first()
        assertEquals("chan1", channel.userId)
        assertTrue(channel.isLiveShow)
        assertEquals("Friday Live", channel.showName)
        assertEquals("Chan's Stage", channel.channelShopName)
        // The on_device item is expected as a mix and the two-track item as an ep.
        assertEquals(mapOf("set1" to "mix", "ep1" to "ep"), channel.tracks.associate { it.trackId to it.type })
        // The attendee record is written asynchronously, so the test polls for it.
        waitFor("the detection to be stored") { done(harness.db.document("shows/show1/attendees/$me").get()).exists() }
        assertEquals("gps-show-location", done(harness.db.document("USERS/$me/detected/chan1").get()).getString("detectedMethod"))

        ble.clearAttendingShow()
        assertFalse(ble.isAtShow)
    }

    @Test
    fun anEndedShowMovesItsPurchasedItemsIntoTheCarrylist() {
        val me = harness.signUp()
        val now = System.currentTimeMillis()
        harness.seed("USERS/$me", mapOf("attendingShows" to listOf("ended", "running")))
        // Started two hours before now with duration 60, so it has ended. The running show below
        // started ten minutes before now with the same duration.
        harness.seed("shows/ended", mapOf("startTime" to Timestamp(Date(now - 2 * 3600_000)), "duration" to 60L))
        harness.seed("shows/running", mapOf("startTime" to Timestamp(Date(now - 600_000)), "duration" to 60L, "artistName" to "Band"))
        harness.seed("USERS/$me/purchasedItems/bought1", mapOf("showId" to "ended", "title" to "Bought", "unlocksAt" to now, "tracks" to listOf(mapOf("title" to "x"))))
        harness.seed("USERS/$me/purchasedItems/later1", mapOf("showId" to "running", "title" to "Later"))
        harness.bindServices()

        // Binding the services is the only trigger here; no further call starts the move.
        waitFor("the show to end") { done(harness.db.document("USERS/$me/carrylist/bought1").get()).exists() }
        val moved = done(harness.db.document("USERS/$me/carrylist/bought1").get())
        assertEquals("active", moved.getString("status"))
        assertEquals("ep", moved.getString("type"))
        assertNull(moved.get("unlocksAt"))
        // The moved item must expire more than 41 days after now.
        assertTrue(moved.getLong("expiresAt")!! > now + 41L * 24 * 3600_000)
        assertFalse(done(harness.db.document("USERS/$me/purchasedItems/bought1").get()).exists())
        // Only the ended show's item moves; the running show's item stays in purchasedItems.
        assertTrue(done(harness.db.document("USERS/$me/purchasedItems/later1").get()).exists())
        waitFor("the running show's timer") { harness.ble.activeShows.value.isNotEmpty() }
        assertEquals(49, harness.ble.activeShows.value.single().remainingMinutes)
    }

    @Test
    fun aShowWithinOneKilometreIsAttendedAndOneTwoKilometresAwayIsNot() {
        harness.signUp()
        val end = Timestamp(Date(System.currentTimeMillis() + 3600_000))
        fun show(id: String, latitude: Double) = harness.seed("shows/$id", mapOf("title" to id, "channelId" to "chan-$id",
            "endTime" to end, "venue" to mapOf("coordinates" to mapOf("latitude" to latitude, "longitude" to 18.4241))))
        // Whole-number coordinates, as stored for this show, are read as well.
        harness.seed("shows/awhole", mapOf("title" to "awhole", "channelId" to "chan-awhole", "endTime" to end,
            "venue" to mapOf("coordinates" to mapOf("latitude" to -34L, "longitude" to 18L))))
        // A degree of latitude is about 111 km. 0.0045 is therefore about 0.5 km, inside one
        // kilometre, and 0.018 is about 2 km, outside it. The whole-number show is tens of
        // kilometres away and must still be read without being attended.
        show("near", -33.9249 + 0.0045)
        show("zfar", -33.9249 + 0.018)
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        harness.bindServices()
        // Links the two services; the currentShowId assert below depends on this link.
        harness.location.setBLEService(harness.ble)
        harness.location.startLocationTracking()
        assertTrue(harness.location.isTracking.value)

        // Reflection reaches the private locationCallback so a fix can be fed in directly.
        // Renaming that field breaks this test with NoSuchFieldException.
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val here = Location("gps").apply { latitude = -33.9249; longitude = 18.4241 }
        (field.get(harness.location) as LocationCallback).onLocationResult(LocationResult.create(listOf(here)))
        waitFor("the shows to be checked") { harness.location.detectedVenues.value.isNotEmpty() }

        assertEquals(listOf("near"), harness.location.detectedVenues.value.map { it.showId })
        assertEquals("near", harness.ble.currentShowId)
        // runBlocking supplies the coroutine for these calls. A show with coordinates reads GPS,
        // one with only a beaconId reads BLE, and a missing document reads NONE.
        runBlocking {
            assertEquals("GPS", harness.location.getDetectionMethod("near"))
            harness.seed("shows/beacon", mapOf("beaconId" to "b1"))
            assertEquals("BLE", harness.location.getDetectionMethod("beacon"))
            assertEquals("NONE", harness.location.getDetectionMethod("missing"))
        }
    }

    @Test
    fun theServiceAddsToAndRemovesFromTheWishlistAndKeepsOnlyFreeTracks() = runBlocking {
        val me = harness.signUp()
        harness.bindServices()
        // The free track's channelId is chan1, while the calls below pass u3.
        val free = BLEService.TrackMatch("f1", "Gift", "Band", price = 0.0, channelId = "chan1")
        val paid = BLEService.TrackMatch("p1", "Hit", "Band", type = "ep", totalTracks = 2)
        harness.ble.addToWishlist(paid, "u3")
        val wished = done(harness.db.document("USERS/$me/wishlist/p1").get())
        // The stored channelId comes from the call's second argument, not from the TrackMatch.
        assertEquals("u3", wished.getString("channelId"))
        assertEquals(2L, wished.getLong("totalTracks"))
        harness.ble.removeFromWishlist("p1")
        assertFalse(done(harness.db.document("USERS/$me/wishlist/p1").get()).exists())

        harness.ble.autoAddFreeTrackToOwnedKeys(free, "u3")
        // The paid track must be ignored, leaving only f1.
        harness.ble.autoAddFreeTrackToOwnedKeys(paid, "u3")
        val owned = done(harness.db.collection("USERS/$me/owned_keys").get()).documents
        assertEquals(listOf("f1"), owned.map { it.id })
        // For owned keys, the artist uid comes from the track's own channelId: chan1, not u3.
        assertEquals("chan1", owned.single().getString("original_artist_uid"))
    }

    private companion object {
        /**
         * Passed as onScanResult's callbackType; 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
         */
        const val ScanSettingsCallbackType = 1
    }
}
