/*
 * Tests the data layer and services without the UI: FirebaseRepository against the harness's
 * backend, the messaging service's notifications, the ID counters, saved settings, the track and
 * show models, and the BLE helpers. Each test writes documents through the harness or the
 * repository and reads them back with done(...) to compare stored fields. The repository is built
 * from the harness's auth and db, so an account made by harness.signUp is the one the repository
 * reads and writes. The class runs under RobolectricTestRunner directly and closes its harness
 * after each test.
 */
package com.sytetor.companion

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import bleshadow.javax.inject.Provider
import com.google.firebase.Timestamp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.RemoteMessage
import com.polidea.rxandroidble3.ClientComponent_ClientModule_ProvideIsAndroidWearFactory
import com.polidea.rxandroidble3.ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory
import com.sytetor.companion.AppHarness.Companion.done
import com.sytetor.companion.data.UserSettingsManager
import com.sytetor.companion.data.models.BankDetails
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.TrackStatus
import com.sytetor.companion.data.models.TransactionStatus
import com.sytetor.companion.data.models.toTrack
import com.sytetor.companion.data.repository.FirebaseRepository
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.services.ByMEMessagingService
import com.sytetor.companion.ui.screens.shows.Show
import com.sytetor.companion.utils.BLEDebugHelper
import com.sytetor.companion.utils.IdGenerator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ModelsAndServicesTest {
    private val harness = AppHarness()
    private val db = harness.db
    /**
     * Shares the harness's auth and Firestore, so each side sees the writes of the other;
     * Functions uses the default instance.
     */
    private val repository = FirebaseRepository(harness.auth, db, FirebaseFunctions.getInstance())

    @After
    fun close() = harness.close()

    @Test
    fun theRepositorySignsUpAndEmitsCarrylistAndWishlist() = runBlocking {
        // createUser signs up and writes the user document. The username is the part of the email
        // before "@", and the wallet starts at 0 cents both as wallet_balance and as a balance
        // document.
        val uid = repository.createUser("lee@example.com", "secret1")
        val user = done(db.document("USERS/$uid").get())
        assertEquals(uid, user.getString("userId"))
        assertEquals("lee", user.getString("username"))
        assertEquals(0L, user.getLong("wallet_balance"))
        assertTrue(done(db.document("USERS/$uid/wallet/balance").get()).exists())

        // 84 hours is three and a half days, which daysRemaining rounds down to 3.
        val inThreeAndAHalfDays = System.currentTimeMillis() + 84 * 3600_000L
        harness.seed("USERS/$uid/carrylist/c1", mapOf("title" to "Kept", "price" to 20.0, "expiresAt" to inThreeAndAHalfDays))
        // A wishlist item with a two-track list reads back as an "ep" with totalTracks 2.
        harness.seed("USERS/$uid/wishlist/w1", mapOf("title" to "Wanted", "tracks" to listOf(mapOf("title" to "a"), mapOf("title" to "b"))))
        // first() takes the flow's first emitted list, and single() fails if that list has
        // anything but one item.
        val carried = repository.getCarrylist().first().single()
        assertEquals(3, carried.daysRemaining)
        assertEquals(TrackStatus.CARRYLIST_ACTIVE, carried.status)
        val wanted = repository.getWishlist().first().single()
        assertEquals("ep", wanted.type)
        assertEquals(2, wanted.totalTracks)
    }

    @Test
    fun theRestOfTheRepositoryWorksAgainstTheBackend() = runBlocking {
        val uid = repository.createUser("kim${System.nanoTime()}@example.com", "secret1")
        repository.updateBankDetails(BankDetails(accountHolder = "Kim", bankName = "First"))
        // The balance is written straight into the document as 10_000 cents, and getUserProfile
        // reads it back as walletBalanceCents together with the bank details saved above.
        done(db.document("USERS/$uid").update("wallet_balance", 10_000L))
        val profile = repository.getUserProfile()!!
        assertEquals(10_000L, profile.walletBalanceCents)
        assertEquals("First", profile.bankDetails!!.bankName)

        // Buying a 40.0 track takes 4_000 cents, leaving 10_000 − 4_000 = 6_000. The recorded
        // transaction is COMPLETED with sellerEarnings 4.0, a tenth of the price.
        val sale = repository.purchaseTrack(Track(trackId = "t9", title = "Nine", artistId = "art", price = 40.0), "seller9")
        assertEquals(6_000L, done(db.document("USERS/$uid").get()).getLong("wallet_balance"))
        val recorded = repository.getTransactions().first().single()
        assertEquals(sale.transactionId, recorded.transactionId)
        assertEquals(TransactionStatus.COMPLETED, recorded.status)
        assertEquals(4.0, recorded.sellerEarnings, 0.001)

        // One EP and one single under art's collections give both types from loadAllUserMusic.
        harness.seed("USERS/art/eps/e1", mapOf("title" to "Night EP", "totalTracks" to 3L))
        harness.seed("USERS/art/tracks/s1", mapOf("title" to "Nightfall"))
        assertEquals(setOf("ep", "single"), repository.loadAllUserMusic("art").map { it.type }.toSet())
        // Both titles containing "Night" are found, with the track listed before the EP.
        assertEquals(listOf("Nightfall", "Night EP"), repository.searchTracks("Night").map { it.title })
        val now = System.currentTimeMillis()
        // Only the show that started a minute ago and ends in a minute counts as active; the one
        // starting in a minute does not.
        harness.seed("shows/on", mapOf("venueName" to "Hall", "startTime" to Timestamp(Date(now - 60_000)), "endTime" to Timestamp(Date(now + 60_000))))
        harness.seed("shows/off", mapOf("venueName" to "Barn", "startTime" to Timestamp(Date(now + 60_000)), "endTime" to Timestamp(Date(now + 120_000))))
        assertEquals(listOf("on"), repository.getActiveShows().map { it.showId })
        // The status string "purchased-locked" maps to TrackStatus.PURCHASED_LOCKED.
        harness.seed("USERS/$uid/purchasedItems/l1", mapOf("title" to "Locked", "status" to "purchased-locked"))
        assertEquals(TrackStatus.PURCHASED_LOCKED, repository.getLockedTracks().first().single().status)
        // A detection map with an epId is stored in the wishlist under that ID with type "ep", and
        // removeFromWishlist deletes it by the same ID.
        repository.addToWishlistFromDetection(mapOf("epId" to "e1", "title" to "Night EP", "tracks" to listOf(mapOf("title" to "a"))), "art")
        assertEquals("ep", done(db.document("USERS/$uid/wishlist/e1").get()).getString("type"))
        repository.removeFromWishlist("e1")
        assertFalse(done(db.document("USERS/$uid/wishlist/e1").get()).exists())
    }

    @Test
    fun checkAndUnlockTracksMovesOnlyItemsWhoseUnlockTimeHasPassed() = runBlocking {
        val uid = harness.signUp()
        val now = System.currentTimeMillis()
        // One item unlocked a minute ago and one unlocks in a minute; only the first should move.
        harness.seed("USERS/$uid/purchasedItems/due", mapOf("title" to "Due", "unlocksAt" to Timestamp(Date(now - 60_000))))
        harness.seed("USERS/$uid/purchasedItems/later", mapOf("title" to "Later", "unlocksAt" to Timestamp(Date(now + 60_000))))
        repository.checkAndUnlockTracks()
        // The moved copy keeps its ID in carrylist, gets status "active" and loses unlocksAt, and
        // the original in purchasedItems is deleted.
        val moved = done(db.document("USERS/$uid/carrylist/due").get())
        assertEquals("active", moved.getString("status"))
        assertNull(moved.get("unlocksAt"))
        assertFalse(done(db.document("USERS/$uid/purchasedItems/due").get()).exists())
        assertTrue(done(db.document("USERS/$uid/purchasedItems/later").get()).exists())
        assertFalse(done(db.document("USERS/$uid/carrylist/later").get()).exists())
        // The moved item expires 42 days on, which the carrylist reads as its days left.
        assertEquals(41, repository.getCarrylist().first().single().daysRemaining)
    }

    @Test
    fun eachDataMessagePostsANotificationThatOpensItsScreen() {
        // Building the service through Robolectric gives it a set-up context; onMessageReceived is
        // then called directly with data-only messages.
        val service = Robolectric.buildService(ByMEMessagingService::class.java).create().get()
        val manager = harness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        // All six types carry the same title and amount, and one notification is expected per
        // type.
        for (type in listOf("track_match", "track_sold", "track_purchased", "payment_received", "show_unlock", "expiry_warning")) {
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf("type" to type, "trackTitle" to "Song", "amount" to "15")).build())
            // Without the pause, two messages in the same millisecond would share an id and the
            // later notification would replace the earlier one, leaving fewer than the six entries
            // expected.
            Thread.sleep(2) // notification ids are milliseconds
        }
        // Every notification still showing opens its own screen.
        val opened = notifications.allNotifications.associate { shadowOf(it).contentTitle.toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra("navigate_to") }
        assertEquals(mapOf("Track Available Nearby!" to "home", "Track Sold!" to "wallet", "Purchase Successful" to "wallet",
            "Payment Received" to "wallet", "Tracks Unlocked!" to "carrylist", "Track Expiring Soon" to "carrylist"), opened)
        // The "amount" value is shown after an "R", so "15" appears as "R15".
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentText == "You sold Song for R15" })
    }

    @Test
    fun idsAreSequentialPerKindAndFormattedForDisplay() = runBlocking {
        // Calling initializeCounters again keeps the existing counts, so the next plain ID is
        // 000003. Plain IDs and "CH" channel IDs are counted separately.
        IdGenerator.initializeCounters(db)
        assertEquals("000001", IdGenerator.generateBymeId(db))
        assertEquals("000002", IdGenerator.generateBymeId(db))
        assertEquals("CH000001", IdGenerator.generateBymeId(db, isChannel = true))
        IdGenerator.initializeCounters(db)
        assertEquals("000003", IdGenerator.generateBymeId(db))
        // formatForDisplay puts "SA " before a plain ID, separates "CH" from its digits with a
        // space, and shows dashes for null.
        assertEquals("SA ------", IdGenerator.formatForDisplay(null))
        assertEquals("SA 000003", IdGenerator.formatForDisplay("000003"))
        assertEquals("CH 000001", IdGenerator.formatForDisplay("CH000001"))
    }

    @Test
    fun settingsSurviveANewManager() {
        // A new manager on the same context must read what the first one wrote, so the settings
        // are persisted rather than held in one instance. showModeAuto is never set and reads
        // true.
        val first = UserSettingsManager(harness.app)
        first.setCarrylistSort("shows")
        first.setGridLayout(3)
        assertEquals("shows", first.settings.value.carrylistSort)
        val second = UserSettingsManager(harness.app)
        assertEquals("shows", second.settings.value.carrylistSort)
        assertEquals(3, second.settings.value.gridLayout)
        assertTrue(second.settings.value.showModeAuto)
    }

    @Test
    fun toTrackDetectsTypesAndPrices() {
        // Four child tracks make an EP and price_cents 5000 becomes a price of 50.0; six tracks
        // make an album, and a mixName makes a mix.
        val ep = mapOf("title" to "Four", "price_cents" to 5000L, "tracks" to (1..4).map { mapOf("title" to "t$it") }).toTrack()!!
        assertEquals("ep", ep.type)
        assertEquals(4, ep.totalTracks)
        assertEquals(50.0, ep.price, 0.0)
        assertFalse(ep.isFree)
        assertEquals("album", mapOf("tracks" to (1..6).map { mapOf("title" to "t$it") }).toTrack()!!.type)
        assertEquals("mix", mapOf("mixName" to "Late", "price" to 12.5).toTrack()!!.type)
        // A price_cents of 0 does not override a nonzero price, so the item costs 12.5 and is not
        // free.
        val pricedOnly = mapOf("price_cents" to 0L, "price" to 12.5).toTrack()!!
        assertEquals(12.5, pricedOnly.price, 0.0)
        assertFalse(pricedOnly.checkIsFree())
        // With no price the track is free; artist_name fills artistName, and a "single" has the
        // short type "SONG".
        val free = mapOf("type" to "single", "artist_name" to "Solo").toTrack()!!
        assertTrue(free.isFree)
        assertEquals("Solo", free.artistName)
        assertEquals("SONG", free.getShortType())
        // A map holding only an unrecognised trackType gives null.
        assertNull(mapOf("trackType" to 7L).toTrack())
    }

    @Test
    fun showTextsAndDistanceCategoriesFollowTheirCutOffs() {
        // 50 hours ago is shown in whole days as "2d"; a show that is not past gives an empty
        // text.
        val past = Show(startTime = 0L, endTime = System.currentTimeMillis() - 50 * 3600_000L, isPast = true)
        assertEquals("Ended 2d ago", past.endedAgoText)
        // 5_400_000 ms is 90 minutes, "1h 30m"; 7_200_000 ms is exactly 2 hours and is shown
        // without minutes.
        assertEquals("1h 30m", Show(startTime = 0L, endTime = 5_400_000L).durationText)
        assertEquals("2h", Show(startTime = 0L, endTime = 7_200_000L).durationText)
        assertEquals("", Show(endTime = 1L).endedAgoText)
        // Only estimatedDistance varies between these records; the other arguments stay fixed.
        fun seen(distance: Double) = BLEService.DetectedUserHistory("b", "u", "n", false, 1, 0L, estimatedDistance = distance)
        // The cut-offs are 5 and 20: below 5 is Close, from 5 up to just below 20 is Near, and 20
        // or more is Area.
        assertEquals(listOf("Close", "Near", "Near", "Area"), listOf(4.9, 5.0, 19.9, 20.0).map { seen(it).distanceCategory })
        // 5.0 falls in Near, and the test pins that category's color value.
        assertEquals(0xFFFFA726, seen(5.0).distanceColor)
    }

    @Test
    fun theBleReportNamesTheAdapterStateAndFailureCodes() {
        // Under Robolectric the default adapter is reported as available.
        assertTrue(BLEDebugHelper.checkBLECapabilities(harness.app).contains("Bluetooth Adapter: Available"))
        // Code 1 maps to its constant name, and an unknown code is reported with its number.
        assertEquals("ADVERTISE_FAILED_DATA_TOO_LARGE", BLEDebugHelper.getAdvertiseFailureReason(1))
        assertEquals("Unknown error code: 42", BLEDebugHelper.getAdvertiseFailureReason(42))
    }

    @Test
    fun theRxAndroidBleFactoriesAnswerFromTheContext() {
        // The provider hands every factory the test application as its context.
        val context = Provider<Context> { harness.app }
        // The answer depends on the watch system feature and on the number from the second
        // provider. The feature is read on each get(), so setting it after create changes the
        // result.
        val watch = ClientComponent_ClientModule_ProvideIsAndroidWearFactory.create(context) { 35 }
        assertFalse(watch.get())
        shadowOf(harness.app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        assertTrue(watch.get())
        // With 19 from the provider, the answer stays false even though the watch feature is set.
        assertFalse(ClientComponent_ClientModule_ProvideIsAndroidWearFactory.create(context) { 19 }.get())
        // The nearby-permission factory answers false for this app.
        assertFalse(ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory.create(context).get())
    }
}
