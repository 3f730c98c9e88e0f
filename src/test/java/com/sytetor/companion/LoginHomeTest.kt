/*
 * Drives the sign-in and home screens through their visible text: each test sets up accounts or
 * documents through the harness, launches the activity, taps and types by label, and then checks
 * both the screen and the stored documents. harness.idle() runs after actions whose results are
 * read from auth or the database, so asynchronous writes finish before the asserts. The tests
 * cover sign-up, Google sign-in, the location permission flow, a failed sign-in, the home counts,
 * and the live-show dialog with its copy.
 */
package com.sytetor.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.sytetor.companion.AppHarness.Companion.done
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginHomeTest : AppTest() {
    /**
     * Finds an editable field by its label (a set-text action plus matching text) and types into
     * it; onNode fails if no field or more than one field matches the label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun signUpCreatesTheAccountAndLandsOnHome() {
        harness.launch()
        compose.onNodeWithText("New here? Create an account").performClick()
        // nanoTime makes the email address different on every run, so each run signs up a distinct
        // address.
        type("Email", "nina${System.nanoTime()}@example.com")
        type("Password", "secret1")
        type("Display name", "Nina Beats")
        compose.onNodeWithText("Sign Up").performClick()
        harness.idle()

        // currentUser is only non-null if sign-up succeeded, so a failed sign-up throws here
        // rather than at a later assert.
        val uid = harness.auth.currentUser!!.uid
        val user = done(harness.db.document("USERS/$uid").get())
        // A new account is expected to get the first plain ID "000001", a false isChannel flag and
        // a wallet balance document holding 0.0.
        assertEquals("000001", user.getString("byME_ID"))
        assertEquals("Nina Beats", user.getString("displayName"))
        assertEquals(false, user.getBoolean("isChannel"))
        assertEquals(0.0, done(harness.db.document("USERS/$uid/wallet/balance").get()).getDouble("balance")!!, 0.0)
        compose.onNodeWithText("Nina Beats").assertExists()
        // The header shows the stored ID in its "SA" display form, the same form that
        // formatForDisplay produces in ModelsAndServicesTest.
        compose.onNodeWithText("\uD83D\uDCE1 SA 000001").assertExists()
        // Switching to the Shows tab should reach its "Live Now" section.
        compose.onNodeWithText("Shows").performClick()
        compose.onNodeWithText("Live Now").assertExists()
    }

    @Test
    fun continueWithGoogleStartsGooglesSignInAndItsAccountLandsOnHome() {
        // launch returns the scenario, which is needed to inspect the intents the activity starts.
        val scenario = harness.launch()
        compose.onNodeWithText("Continue with Google").performClick()
        // The click has to start Google's SignInHubActivity for a result; the next started
        // activity is identified by its class name.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(SignInHubActivity::class.java.name, started.intent.component!!.className)
            // Google's answer: the account with its ID token.
            val account = GoogleSignInAccount.zab("""{"id":"g1","tokenId":"token-${System.nanoTime()}","displayName":"Gina",
                "expirationTime":"9999999999","grantedScopes":[],"obfuscatedIdentifier":"g1"}""")
            // Hands the activity the account under the "googleSignInAccount" extra with RESULT_OK,
            // as the reply to the intent it started.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
        // After idling, the app must have signed in with the returned token, created the user
        // document and shown home with its "Start Scanning" button.
        harness.idle()
        val uid = harness.auth.currentUser!!.uid
        assertTrue(done(harness.db.document("USERS/$uid").get()).exists())
        compose.onNodeWithText("Start Scanning").assertExists()
    }

    @Test
    fun grantingLocationWithTheBluetoothPermissionsStartsTracking() {
        // The account exists before launch, so the app opens on home, where "Start Scanning" is
        // shown.
        harness.signUp()
        val scenario = harness.launch()
        // Tracking stays off until a permission result arrives.
        assertFalse(harness.location.isTracking.value)
        compose.onNodeWithText("Start Scanning").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The request must include fine location; every permission in it is granted together.
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // Granting on the application shadow makes the app's later permission checks pass,
            // while the callback below only reports the answer.
            shadowOf(harness.app).grantPermissions(*request.requestedPermissions)
            // An IntArray of zeros is PackageManager.PERMISSION_GRANTED for every requested
            // permission; calling the callback directly delivers the answer a system dialog would.
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        harness.idle()
        assertTrue(harness.location.isTracking.value)
    }

    @Test
    fun aWrongPasswordShowsItsMessageAndStays() {
        val email = "sam${System.nanoTime()}@example.com"
        // An account with a known password is made and then signed out, so the launch shows the
        // sign-in form.
        harness.signUp(email = email, password = "right-one")
        harness.auth.signOut()
        harness.launch()
        type("Email", email)
        type("Password", "wrong-one")
        compose.onNodeWithText("Sign In").performClick()
        // The error text appears, the "Welcome" screen stays, and no user is signed in.
        compose.onNodeWithText("Invalid password").assertExists()
        compose.onNodeWithText("Welcome").assertExists()
        assertEquals(null, harness.auth.currentUser)
    }

    @Test
    fun homeShowsTheProfileAndCountsAndAStatCardOpensItsScreen() {
        // The seeds overwrite the name and ID in the user document and add a shop name, which the
        // header is expected to show.
        val uid = harness.signUp()
        harness.seed("USERS/$uid", mapOf("displayName" to "Nina", "byME_ID" to "000042"))
        harness.seed("USERS/$uid/profile/shop", mapOf("shopName" to "Nina's Crate"))
        // Two owned keys, three carrylist items and one wishlist item give the counts 2, 3 and 1
        // on the stat cards.
        listOf("a", "b").forEach { harness.seed("USERS/$uid/owned_keys/$it", mapOf("title" to it)) }
        listOf("c", "d", "e").forEach { harness.seed("USERS/$uid/carrylist/$it", mapOf("title" to it, "price" to 10.0)) }
        harness.seed("USERS/$uid/wishlist/f", mapOf("title" to "Wanted", "price" to 20.0))
        harness.launch()

        compose.onNodeWithText("Nina's Crate").assertExists()
        compose.onNodeWithText("\uD83D\uDCE1 SA 000042").assertExists()
        compose.onNode(hasText("2")).assertExists()
        compose.onNode(hasText("3")).assertExists()
        compose.onNode(hasText("1")).assertExists()
        // Only the wishlist card reads exactly "1", so clicking it must open "My Wishlist".
        compose.onNode(hasText("1")).performClick()
        compose.onNodeWithText("My Wishlist").assertExists()
    }

    @Test
    fun aChannelAtTheShowOpensTheDialogWhoseCopySkipsFreeItemsAwayFromTheVenue() {
        val uid = harness.signUp()
        harness.seed("USERS/$uid", mapOf("displayName" to "Me"))
        harness.seed("USERS/artist1", mapOf("displayName" to "DJ Live", "isChannel" to true, "byME_ID" to "CH000007"))
        // The channel has one paid item and one free item; free items are the ones the copy skips
        // when the user is away from the venue.
        harness.seed("USERS/artist1/carrylist/paid1", mapOf("title" to "Paid Anthem", "price" to 25.0, "price_cents" to 2500L))
        harness.seed("USERS/artist1/carrylist/free1", mapOf("title" to "Free Intro", "price" to 0.0, "is_free" to true))
        harness.launch()

        // Attending show1 should open the nearby users dialog on artist1. Both waits are needed
        // because the dialog and the channel's items load asynchronously, so the dialog can appear
        // before its list does.
        harness.ble.setAttendingShow("show1", "Friday Live", "artist1")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nearby BYME Users")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Paid Anthem")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("LIVE: Friday Live").assertExists()
        compose.onNodeWithText("Free Intro").assertExists()

        compose.onNodeWithText("Copy List").performClick()
        harness.idle()
        // Only the paid item is copied, and the toast counts the skipped free item. The history
        // entry still records itemCount 2, the size of the channel's whole list, and marks the
        // copy as a live show.
        assertEquals("Copied 1 items! (1 free items skipped - go to venue)", ShadowToast.getTextOfLatestToast())
        val mine = done(harness.db.collection("USERS/$uid/carrylist").get()).documents.map { it.id }
        assertEquals(listOf("paid1"), mine)
        val history = done(harness.db.collection("USERS/$uid/detectionHistory").get()).documents.single()
        assertEquals("artist1", history.getString("sourceUserId"))
        assertEquals(2L, history.getLong("itemCount"))
        assertTrue(history.getBoolean("isLiveShow")!!)
        // After copying, the button reads "Copied!".
        compose.onNodeWithText("Copied!").assertExists()

        // A second channel arriving ahead of the open page becomes page 1, and Copy List copies it.
        harness.seed("USERS/artist2", mapOf("displayName" to "DJ Next", "isChannel" to true))
        // When a second channel arrives while artist1's page is open, the new channel becomes page
        // 1 and artist1 moves to page 2.
        harness.seed("USERS/artist2/carrylist/next1", mapOf("title" to "Next Groove", "price" to 30.0, "price_cents" to 3000L))
        harness.ble.setAttendingShow("show2", "Saturday Live", "artist2")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Next Groove")).fetchSemanticsNodes().isNotEmpty() }
        // One node has to hold the page counter, the channel name and its item together, which
        // proves the visible page belongs to the new channel; artist1's item is then off screen.
        compose.onNode(hasText("1 of 2 users") and hasText("DJ Next") and hasText("Next Groove")).assertExists()
        compose.onNodeWithText("Paid Anthem").assertDoesNotExist()
        compose.onNodeWithText("Copy List").performClick()
        harness.idle()
        // The carrylist now holds both channels' paid items; a set is compared because the query
        // order is not asserted.
        val copied = done(harness.db.collection("USERS/$uid/carrylist").get()).documents.map { it.id }.toSet()
        assertEquals(setOf("paid1", "next1"), copied)
        // Next and Previous move between the two pages by content description, and each step waits
        // for that page's items to load.
        compose.onNodeWithContentDescription("Next").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Paid Anthem")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("2 of 2 users") and hasText("DJ Live") and hasText("Paid Anthem")).assertExists()
        compose.onNodeWithContentDescription("Previous").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Next Groove")).fetchSemanticsNodes().isNotEmpty() }
    }
}
