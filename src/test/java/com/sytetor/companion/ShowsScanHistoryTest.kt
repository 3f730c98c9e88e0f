/*
 * Drives the shows, scan-history, detection-history and track-purchase screens end to end under
 * Robolectric. Each test signs up a user, seeds documents keyed by that user's uid or another
 * user's through the harness, launches one route, clicks through Compose nodes, and then reads
 * back both the on-screen text and the documents the screens wrote. Show and detection times are
 * offsets from one clock reading taken when the test instance is built, so durations and elapsed
 * hours come out the same on every run. Toasts are read through ShadowToast after harness.idle().
 */
package com.sytetor.companion

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import com.google.firebase.Timestamp
import com.sytetor.companion.AppHarness.Companion.done
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShowsScanHistoryTest : AppTest() {
    /**
     * Read once per test instance, and at() builds every seeded time from it, so seeded times stay
     * exact whole minutes apart.
     */
    private val now = System.currentTimeMillis()

    /**
     * Turns minutes into a Firestore Timestamp. For example, at(-30) is 30 × 60,000 = 1,800,000 ms
     * before now, and the Long parameter keeps the product out of Int range.
     */
    private fun at(offsetMinutes: Long) = Timestamp(Date(now + offsetMinutes * 60_000))

    @Test
    fun showsLandInTheirTabsAndALiveOneRecordsTheDetectionAndOpensItsCarrylist() {
        val me = harness.signUp()
        // Live Set runs from 30 minutes ago to an hour ahead, so it is the one live show. Only its
        // 90-minute span matches the 1h 30m in its LIVE label.
        harness.seed("shows/live", mapOf("title" to "Live Set", "artistName" to "DJ Now", "artistId" to "djnow", "startTime" to at(-30), "endTime" to at(60)))
        // Starts two hours ahead, so it falls under Upcoming.
        harness.seed("shows/soon", mapOf("title" to "Soon Set", "artistName" to "DJ Soon", "artistId" to "djsoon", "startTime" to at(120), "endTime" to at(180)))
        // Ended 180 minutes ago, which the Past tab shows as Ended 3h ago.
        harness.seed("shows/done", mapOf("title" to "Old Set", "artistName" to "DJ Past", "artistId" to "djpast", "startTime" to at(-300), "endTime" to at(-180)))
        harness.seed("USERS/djnow", mapOf("displayName" to "DJ Now"))
        harness.launch(route = "shows")

        compose.onNodeWithText("Live (1)").assertExists()
        compose.onNodeWithText("LIVE · 1h 30m").assertExists()
        compose.onNodeWithText("Upcoming (1)").performClick()
        compose.onNodeWithText("Upcoming Events").assertExists()
        compose.onNodeWithText("Soon Set").performClick()
        harness.idle()
        assertEquals("Carrylist available when show starts", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Past").performClick()
        compose.onNodeWithText("Ended 3h ago").assertExists()

        // Back on the Live tab, tapping the live show opens the still-empty carrylist and records
        // a detection.
        compose.onNodeWithText("Live (1)").performClick()
        compose.onNodeWithText("Live Set").performClick()
        compose.onNodeWithText("0 tracks in carrylist").assertExists()
        // The detection is stored under the show's artistId, not the show id. One show-view visit
        // counts as the first detection and is flagged as at a show.
        val detected = done(harness.db.document("USERS/$me/detected/djnow").get())
        assertEquals("show-view", detected.getString("detectedMethod"))
        assertEquals(true, detected.getBoolean("isAtShow"))
        assertEquals(1L, detected.getLong("totalDetections"))
    }

    @Test
    fun aPendingOrderOpensItsPickupQrCode() {
        val me = harness.signUp()
        // One line item of 2 × 15000 cents gives totalCents 30000, which the card shows as R300.
        // The 2 items comes from qty, since there is just one line.
        harness.seed("USERS/$me/orders/order12345678", mapOf("status" to "pending_pickup", "showName" to "Merch Night",
            "items" to listOf(mapOf("title" to "Tee", "qty" to 2L, "unitPrice" to 15000L)), "totalCents" to 30000L))
        // A collected order is expected to stay off the list, so only the pending one gets a card.
        harness.seed("USERS/$me/orders/done1", mapOf("status" to "collected", "showName" to "Old Merch"))
        harness.launch(route = "shows")

        compose.onNodeWithText("Old Merch").assertDoesNotExist()
        compose.onNodeWithText("2 items · R300").performClick()
        compose.onNodeWithText("Pickup QR Code").assertExists()
        compose.onNodeWithContentDescription("QR Code").assertExists()
        compose.onNodeWithText("2x Tee").assertExists()
        // The dialog shows 12345678 out of the document id order12345678.
        compose.onNodeWithText("Order: 12345678").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Pickup QR Code").assertDoesNotExist()
    }

    @Test
    fun theHistoryListsDetectionsRemovesOneAndCopiesACarrylist() {
        val me = harness.signUp()
        // u1 is the detected user's uid, so the copy reads USERS/u1/carrylist. Its count and
        // method become Seen 3x · ble-proximity, and its sourceBymeId shows as SA 000011.
        harness.seed("USERS/$me/detected/u1", mapOf("sourceShopName" to "Crate One", "sourceBymeId" to "000011", "totalDetections" to 3L, "lastDetected" to at(-1), "detectedMethod" to "ble-proximity"))
        // Crate Two carries only a shop name and a time, which is enough to be listed and removed.
        harness.seed("USERS/$me/detected/u2", mapOf("sourceShopName" to "Crate Two", "lastDetected" to at(-60)))
        harness.seed("USERS/u1/carrylist/deep1", mapOf("title" to "Deep Cut", "price" to 40.0))
        harness.launch(route = "history")

        compose.onNodeWithText("Seen 3x · ble-proximity").assertExists()
        compose.onNodeWithText("SA 000011").assertExists()
        compose.onNodeWithContentDescription("Remove Crate Two").performClick()
        // The row may take a moment to vanish, so the test waits up to 5 seconds before checking
        // that the document was deleted.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Crate Two")).fetchSemanticsNodes().isEmpty() }
        assertFalse(done(harness.db.document("USERS/$me/detected/u2").get()).exists())

        // With Crate Two gone, onNodeWithText must match a single Copy Tracks node. It copies u1's
        // one track into my carrylist.
        compose.onNodeWithText("Copy Tracks").performClick()
        harness.idle()
        assertEquals("Copied 1 tracks from Crate One", ShadowToast.getTextOfLatestToast())
        // The copy keeps the document id deep1 and records its source uid in copiedFrom.
        assertEquals("u1", done(harness.db.document("USERS/$me/carrylist/deep1").get()).getString("copiedFrom"))
        compose.onNodeWithText("View Carrylist").performClick()
        compose.onNodeWithText("1 tracks in carrylist").assertExists()
    }

    @Test
    fun detectionHistoryGroupsByDayAndTheDateFilterNarrowsIt() {
        val me = harness.signUp()
        // 40L keeps this product Long: 40 × 24 × 3,600,000 = 3,456,000,000 ms, which is past Int's
        // maximum of 2,147,483,647. Forty days is longer than any month, so this record falls
        // before the current month.
        val fortyDaysAgo = now - 40L * 24 * 3600_000
        // This collection stores detectedAt as epoch milliseconds, not as a Timestamp, and r1 is
        // ten minutes old.
        harness.seed("USERS/$me/detectionHistory/r1", mapOf("sourceUserId" to "src1", "sourceBymeId" to "000021", "channelShopName" to "Fresh Shop", "detectedAt" to now - 600_000, "itemCount" to 1L))
        harness.seed("USERS/$me/detectionHistory/r2", mapOf("sourceUserId" to "src2", "sourceBymeId" to "000022", "channelShopName" to "Old Shop", "detectedAt" to fortyDaysAgo, "itemCount" to 0L))
        harness.seed("USERS/src1/carrylist/deep1", mapOf("title" to "Deep Cut", "price" to 40.0))
        // The balance is in cents, so 5000 is R50, enough for the R40 track.
        harness.seed("USERS/$me", mapOf("wallet_balance" to 5000L))
        harness.launch(route = "detection_history")

        // Day headers use the default locale, so the expected strings are built with the same
        // pattern and locale.
        val day = SimpleDateFormat("EEEE, MMM dd", Locale.getDefault())
        compose.onNodeWithText(day.format(Date(now - 600_000))).assertExists()
        compose.onNodeWithText(day.format(Date(fortyDaysAgo))).assertExists()
        // Expanding a record lists the source user's carrylist, here src1's one track at R40.
        compose.onNodeWithText("Fresh Shop").performClick()
        compose.onNodeWithText("Deep Cut · R40").assertExists()
        // This month drops the forty-day-old record and its day header, while the expanded recent
        // record stays open.
        compose.onNodeWithText("This month").performClick()
        compose.onNodeWithText("Old Shop").assertDoesNotExist()
        compose.onAllNodesWithText(day.format(Date(fortyDaysAgo))).assertCountEquals(0)
        compose.onNodeWithText("Deep Cut · R40").assertExists()

        // The track is only in the detected user's carrylist: it is bought from that user.
        compose.onNodeWithText("Buy").performClick()
        compose.onNodeWithText("Buy R40").performClick()
        compose.onNodeWithText("Purchased Deep Cut").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Fresh Shop").assertExists()
        // single() also checks that the purchase wrote exactly one transaction.
        assertEquals("src1", done(harness.db.collection("transactions").get()).documents.single().getString("sellerId"))
        // R40 is 4000 cents, so the balance falls from 5000 to 1000.
        assertEquals(1000L, done(harness.db.document("USERS/$me").get()).getLong("wallet_balance"))
    }

    @Test
    fun aTrackFoundNowhereSaysSoInsteadOfABlankScreen() {
        harness.signUp()
        // No track document named gone is seeded anywhere.
        harness.launch(route = "store_purchase/gone")
        compose.onNodeWithText("Track not found").assertExists()
    }

    @Test
    fun gpsDetectionsAtAShowAreListedWithTheShowsName() {
        val me = harness.signUp()
        harness.seed("shows/s1", mapOf("title" to "Friday Live", "venueName" to "The Warehouse"))
        // A second collection, detection_history with an underscore, holds GPS records that point
        // at a show by showId. Its timestamp is a Firestore Timestamp, unlike detectionHistory's
        // milliseconds.
        harness.seed("USERS/$me/detection_history/g1", mapOf("userId" to me, "showId" to "s1", "detectionMethod" to "GPS",
            "distance" to 120.0, "timestamp" to at(-5), "location" to mapOf("latitude" to -33.92, "longitude" to 18.42)))
        harness.launch(route = "detection_history")

        compose.onNodeWithText("The Warehouse").assertExists()
        compose.onNodeWithText("GPS").assertExists()
        // The title is matched as a substring because it appears inside a longer text.
        compose.onNode(hasText("Friday Live", substring = true)).assertExists()
    }
}
