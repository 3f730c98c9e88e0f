/*
 * Tests the On Device and Carrylist screens: each test signs up, seeds owned_keys or carrylist
 * documents, launches straight onto a route, and checks counts, labels, filters, sort orders,
 * playback state and purchases. The order helper reads the on-screen order by comparing the top
 * edge of each title's node, so sort results are checked without knowing the list layout. Purchase
 * checks read wallet balances in cents and the owned_keys and transactions collections after each
 * flow.
 */
package com.sytetor.companion

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.Timestamp
import com.sytetor.companion.AppHarness.Companion.done
import com.sytetor.companion.services.PlayerState
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class OnDeviceCarrylistTest : AppTest() {
    /**
     * Taken once per test instance, so every timestamp a test seeds is measured from the same
     * moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * Gives a Timestamp that many hours before now; for example, 2 gives now − 7_200_000 ms.
     */
    private fun hoursAgo(hours: Long) = Timestamp(Date(now - hours * 3600_000))

    /** The titles shown, top to bottom. */
    private fun order(vararg titles: String) =
        titles.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun onDeviceListsOwnedMusicFiltersByTypeAndPlaysAChildOfACollection() {
        val me = harness.signUp()
        harness.seed("USERS/$me/owned_keys/solo1", mapOf("title" to "Solo", "type" to "single"))
        harness.seed("USERS/$me/owned_keys/ep1", mapOf("title" to "Four Pack", "type" to "ep", "cover_url" to "https://img.example/ep.png",
            "tracks" to listOf("One", "Two", "Three", "Four").map { mapOf("title" to it) }))
        harness.seed("USERS/$me/owned_keys/album1", mapOf("title" to "Long Player", "type" to "album"))
        // The route argument opens the app directly on On Device.
        harness.launch(route = "on_device")

        // Three owned items give "3 items", and the EP filter leaves only the single EP.
        compose.onNodeWithText("3 items").assertExists()
        compose.onNodeWithText("EP").performClick()
        compose.onNodeWithText("1 items").assertExists()
        compose.onNodeWithText("Solo").assertDoesNotExist()
        compose.onNodeWithText("Four Pack").performClick()
        // The open EP lists its tracks numbered from 1, so "2. Two" is its second child.
        compose.onNodeWithText("2. Two").performClick()

        // Playing a child loads the whole collection as the playlist and starts at index 1, the
        // zero-based position of "Two"; the current track carries the EP's cover_url as
        // parentImageURL.
        assertEquals(listOf("One", "Two", "Three", "Four"), PlayerState.playlist.value.map { it.title })
        assertEquals(1, PlayerState.currentIndex.value)
        assertEquals("https://img.example/ep.png", PlayerState.currentTrack.value!!.parentImageURL)
        // The player shows the chosen child's title.
        compose.onNodeWithText("Two").assertExists()
    }

    @Test
    fun theCarrylistShowsItsTracksAndEachFilterAndSortGivesItsSetAndOrder() {
        val me = harness.signUp()
        // The four items were added 1 to 4 hours ago, and the default order puts the newest first.
        harness.seed("USERS/$me/carrylist/s1", mapOf("title" to "Show Song", "price" to 20.0, "price_cents" to 2000L, "trackSource" to "show",
            "show_name" to "Friday Live", "genre" to "House", "added_at" to hoursAgo(1)))
        harness.seed("USERS/$me/carrylist/c1", mapOf("title" to "Channel Song", "price" to 0.0, "is_free" to true, "trackSource" to "channel",
            "genre" to "Jazz", "detected_from_name" to "Zed", "added_at" to hoursAgo(2)))
        harness.seed("USERS/$me/carrylist/p1", mapOf("title" to "Near Song", "price" to 35.0, "trackSource" to "proximity", "seller_uid" to "u9",
            "detected_from_name" to "Amy", "owned" to true, "genre" to "House", "added_at" to hoursAgo(3)))
        harness.seed("USERS/$me/carrylist/e1", mapOf("title" to "Big EP", "type" to "ep", "price" to 50.0, "added_at" to hoursAgo(4),
            "tracks" to listOf(mapOf("title" to "Side A"), mapOf("title" to "Side B"), mapOf("title" to "Side C"))))
        harness.launch(route = "carrylist")

        compose.onNodeWithText("4 items").assertExists()
        // A price of 20.0 is shown as "R20" with no decimals, the EP label combines its type with
        // its three-track count, and owned true shows the OWNED badge.
        compose.onNodeWithText("R20").assertExists()
        compose.onNodeWithText("EP • 3 TRACKS").assertExists()
        compose.onNodeWithText("OWNED").assertExists()
        // order is given the titles in reverse and must return them newest first.
        assertEquals(listOf("Show Song", "Channel Song", "Near Song", "Big EP"), order("Big EP", "Near Song", "Channel Song", "Show Song"))

        // Free keeps only the free channel item, Show Tracks keeps only trackSource "show", and
        // Channel keeps both the channel item and the proximity item.
        compose.onNodeWithText("Free").performClick()
        compose.onNodeWithText("Channel Song").assertExists()
        compose.onNodeWithText("Show Song").assertDoesNotExist()
        compose.onNodeWithText("Show Tracks").performClick()
        compose.onNodeWithText("Show Song").assertExists()
        compose.onNodeWithText("Channel Song").assertDoesNotExist()
        compose.onNodeWithText("Channel").performClick()
        compose.onNodeWithText("Near Song").assertExists()
        compose.onNodeWithText("Channel Song").assertExists()
        compose.onNodeWithText("Show Song").assertDoesNotExist()
        // All clears the filter before the sorts are tried.
        compose.onNodeWithText("All").performClick()

        // By Source puts the proximity item above the channel item; By Show puts the show item
        // first.
        compose.onNodeWithText("By Source").performClick()
        assertEquals(listOf("Near Song", "Channel Song"), order("Channel Song", "Near Song"))
        compose.onNodeWithText("By Show").performClick()
        assertEquals("Show Song", order("Channel Song", "Near Song", "Show Song", "Big EP").first())

        // Choosing the Jazz genre hides the House items, and Reset All brings them back.
        compose.onNodeWithContentDescription("Sort & Filter").performClick()
        compose.onNodeWithText("Jazz").performClick()
        compose.onNodeWithText("Show Song").assertDoesNotExist()
        compose.onNodeWithText("Reset All").performClick()
        compose.onNodeWithText("Show Song").assertExists()

        // Expanding the EP shows its children in their stored order.
        compose.onNodeWithContentDescription("Expand").performClick()
        assertEquals(listOf("Side A", "Side B", "Side C"), order("Side C", "Side B", "Side A"))
    }

    @Test
    fun aSingleTracksHeaderOpensItsDetailsWithItsDaysLeftAndShow() {
        val me = harness.signUp()
        // An expiry 84 hours ahead is shown as 3 days remaining in the details.
        harness.seed("USERS/$me/carrylist/s1", mapOf("title" to "Show Song", "price" to 20.0, "show_name" to "Friday Live",
            "expiresAt" to now + 84 * 3600_000L))
        harness.launch(route = "carrylist")

        compose.onNodeWithText("Show Song").performClick()
        compose.onNodeWithText("Days remaining").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Friday Live").assertExists()
    }

    @Test
    fun buyingPutsTheItemOnDeviceAndOwnedOnceAndAShortWalletSaysSo() {
        val me = harness.signUp()
        // One free item and one paid item come from the same seller u7, and the wallet holds 0
        // after sign-up.
        harness.seed("USERS/$me/carrylist/c1", mapOf("title" to "Gift Song", "price" to 0.0, "is_free" to true, "seller_uid" to "u7"))
        harness.seed("USERS/$me/carrylist/s1", mapOf("title" to "Paid Song", "price" to 20.0, "seller_uid" to "u7"))
        harness.launch(route = "carrylist")

        // More than one node reads "FREE", so the last one is clicked.
        compose.onAllNodesWithText("FREE").onLast().performClick()
        compose.onNodeWithText("Get Gift Song?").assertExists()
        // Getting the free item writes it to owned_keys and shows a message that is gone after
        // 3_100 ms of the test clock.
        compose.onNodeWithText("Get it").performClick()
        compose.onNodeWithText("Gift Song is now On Device").assertExists()
        assertEquals(listOf("Gift Song"), done(harness.db.collection("USERS/$me/owned_keys").get()).documents.map { it.getString("title") })
        compose.mainClock.advanceTimeBy(3_100)
        compose.onNodeWithText("Gift Song is now On Device").assertDoesNotExist()

        compose.onNodeWithText("BUY").performClick()
        // The item costs 2000 cents and 0 are available, so the message shows both amounts with
        // two decimals and nothing is bought.
        compose.onNodeWithText("Buy R20").performClick()
        compose.onNodeWithText("Insufficient funds: R20.00 needed, R0.00 available").assertExists()
        // Lets the error message time out, like the earlier message.
        compose.mainClock.advanceTimeBy(3_100)

        // Setting wallet_balance to 5000 cents funds the purchase, so 5000 − 2000 = 3000 remain
        // and seller u7 is credited 200, a tenth of the price.
        harness.seed("USERS/$me", mapOf("wallet_balance" to 5000L))
        compose.onNodeWithText("BUY").performClick()
        compose.onNodeWithText("Buy R20").performClick()
        compose.onNodeWithText("Purchased Paid Song").assertExists()
        // Once bought, the item no longer offers BUY.
        compose.onNodeWithText("BUY").assertDoesNotExist()
        // The titles are sorted because the query order is not asserted.
        assertEquals(listOf("Gift Song", "Paid Song"), done(harness.db.collection("USERS/$me/owned_keys").get()).documents.map { it.getString("title") }.sortedBy { it })
        assertEquals(3000L, done(harness.db.document("USERS/$me").get()).getLong("wallet_balance"))
        assertEquals(200L, done(harness.db.document("USERS/u7").get()).getLong("wallet_balance"))
        // Exactly one transaction is recorded, naming u7 as the seller.
        assertEquals("u7", done(harness.db.collection("transactions").get()).documents.single().getString("sellerId"))
    }
}
