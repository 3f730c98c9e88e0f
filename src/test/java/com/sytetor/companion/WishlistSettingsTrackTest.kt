/*
 * Covers the wishlist, settings, track-detail and user-carrylist screens. Each test signs up,
 * seeds documents under the new uid or another user's, launches one route, and checks both the
 * rendered text and the documents written back. Item prices are rands held as Doubles and show
 * without decimals, such as R40, while wallet_balance is in cents and shows with two, such as
 * R128.50.
 */
package com.sytetor.companion

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import com.sytetor.companion.AppHarness.Companion.done
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class WishlistSettingsTrackTest : AppTest() {
    @Test
    fun theWishlistSumsItsItemsAndBuyingOrRemovingOneKeepsTheTotalInStep() {
        val me = harness.signUp()
        // Prices 0 + 30 + 20 give the R50 total.
        harness.seed("USERS/$me/wishlist/w1", mapOf("title" to "Free One", "price" to 0.0))
        harness.seed("USERS/$me/wishlist/w2", mapOf("title" to "Paid One", "price" to 30.0))
        harness.seed("USERS/$me/wishlist/w3", mapOf("title" to "Another", "price" to 20.0))
        harness.launch(route = "wishlist")

        compose.onNodeWithText("R50").assertExists()
        compose.onNodeWithText("Items").assertExists()
        // Taking the free item removes it from the wishlist and writes one owned key, and the
        // total stays R50.
        compose.onNodeWithText("Get Free").performClick()
        compose.onNodeWithText("Free One").assertDoesNotExist()
        assertFalse(done(harness.db.document("USERS/$me/wishlist/w1").get()).exists())
        assertEquals(1, done(harness.db.collection("USERS/$me/owned_keys").get()).size())

        // With Free One gone, two Remove buttons remain, and the last is expected to be Another's.
        compose.onAllNodesWithText("Remove").onLast().performClick()
        compose.onNodeWithText("Another").assertDoesNotExist()
        compose.onNodeWithText("R50").assertDoesNotExist()
        // Removing the R20 item leaves a total of R30, the same text as Paid One's price, so two
        // nodes match.
        compose.onAllNodesWithText("R30").assertCountEquals(2)
        assertFalse(done(harness.db.document("USERS/$me/wishlist/w3").get()).exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a long email can squeeze its label
    fun settingsShowTheAccountAndSignOutReturnsToLogin() {
        // nanoTime makes the address unique, because FirebaseAuth keeps accounts in memory for the
        // whole process and refuses an address already in use.
        val email = "nina.with.a.rather.long.address.${System.nanoTime()}@example.com"
        val me = harness.signUp(email = email)
        harness.seed("USERS/$me", mapOf("username" to "nina", "wallet_balance" to 12850L))
        harness.launch(route = "settings")

        compose.onNodeWithText(email).assertExists()
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the label's measured layout. One line
        // means the long email did not wrap the Email label.
        compose.onNodeWithText("Email").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(1, layouts.single().lineCount)
        compose.onNodeWithText("nina").assertExists()
        // 12850 cents shows as R128.50.
        compose.onNodeWithText("R128.50").assertExists()
        compose.onNodeWithText("Sign Out").performClick()
        compose.onNodeWithText("Welcome").assertExists()
        compose.onNodeWithText("Shows").assertDoesNotExist()
        // signOut clears the current user of the shared FirebaseAuth instance.
        assertNull(harness.auth.currentUser)
    }

    @Test
    fun trackDetailsShowACollectionAndItsTrackList() {
        val me = harness.signUp()
        // The four entries in tracks give the 4 in EP • 4 TRACKS and in Tracks (4), and the type
        // ep is shown in upper case.
        harness.seed("USERS/$me/carrylist/ep1", mapOf("title" to "Four Pack", "artistName" to "Band", "type" to "ep", "price" to 40.0,
            "genre" to "House", "tracks" to listOf("One", "Two", "Three", "Four").map { mapOf("title" to "Track $it", "artistName" to "Guest") }))
        harness.launch(route = "track/ep1")

        compose.onNodeWithText("EP • 4 TRACKS").assertExists()
        compose.onNodeWithText("R40").assertExists()
        compose.onNodeWithText("House").assertExists()
        // The track list starts collapsed and opens when its header is tapped.
        compose.onNodeWithText("Track Two").assertDoesNotExist()
        compose.onNodeWithText("Tracks (4)").performClick()
        compose.onNodeWithText("Track Two").assertExists()
    }

    @Test
    fun aUsersCarrylistExpandsItsCollectionsAndAddsToMyWishlist() {
        val me = harness.signUp()
        harness.seed("USERS/u5", mapOf("username" to "vic"))
        // The heading comes from the shopName in profile/shop.
        harness.seed("USERS/u5/profile/shop", mapOf("shopName" to "Vic's Vinyl"))
        // A collection counts once, so Long Player with six cuts plus Single make 2 tracks in
        // carrylist.
        harness.seed("USERS/u5/carrylist/alb1", mapOf("title" to "Long Player", "price" to 90.0, "tracks" to (1..6).map { mapOf("title" to "Cut $it") }))
        harness.seed("USERS/u5/carrylist/s1", mapOf("title" to "Single", "artistName" to "Vic", "price" to 0.0))
        harness.launch(route = "carrylist_user/u5")

        compose.onNodeWithText("Vic's Vinyl").assertExists()
        compose.onNodeWithText("2 tracks in carrylist").assertExists()
        compose.onNodeWithText("Cut 4").assertDoesNotExist()
        compose.onNodeWithText("Long Player").performClick()
        compose.onNodeWithText("Cut 4").assertExists()

        // The leading space is part of the button's text, and onLast is expected to pick Single's
        // button.
        compose.onAllNodesWithText(" Wishlist").onLast().performClick()
        harness.idle()
        // The wishlist entry keeps the carrylist id s1 and is marked as added manually.
        val wished = done(harness.db.document("USERS/$me/wishlist/s1").get())
        assertEquals("Single", wished.getString("title"))
        assertEquals("manual", wished.getString("source"))
        // The free Single offers Get, and taking it records u5 as the seller in the new owned key.
        compose.onNodeWithText("Get").performClick()
        harness.idle()
        assertEquals("u5", done(harness.db.collection("USERS/$me/owned_keys").get()).documents.single().getString("purchased_from_uid"))
    }
}
