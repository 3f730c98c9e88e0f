/*
 * Exercises the wallet screen and the payment activity. The first two tests drive Compose on the
 * wallet route. The last two launch PeachPaymentActivity directly with an intent and call its
 * WebView client by hand, because Robolectric loads no real page. Balances in USERS documents are
 * cents shown as rands with two decimals, while transaction and checkout amounts are rands held as
 * Doubles. The outcome follows the status on the seeded checkout: pending shows Payment Failed and
 * paid shows Payment Successful.
 */
package com.sytetor.companion

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Timestamp
import com.sytetor.companion.AppHarness.Companion.done
import com.sytetor.companion.ui.wallet.PeachPaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

class WalletPaymentTest : AppTest() {
    @Test
    fun theWalletTotalsTransactionsAndTheTabsNarrowThem() {
        val me = harness.signUp()
        harness.seed("USERS/$me", mapOf("wallet_balance" to 7550L))
        // Local helper: each sale's sellerEarnings is a tenth of its amount, and its timestamp is
        // minutesAgo before now.
        fun sale(id: String, buyer: String, seller: String, amount: Double, minutesAgo: Long) = harness.seed("transactions/$id", mapOf(
            "buyerId" to buyer, "sellerId" to seller, "trackId" to "track-$id", "amount" to amount, "sellerEarnings" to amount / 10,
            "timestamp" to Timestamp(Date(System.currentTimeMillis() - minutesAgo * 60_000)), "status" to "COMPLETED"))
        sale("t1", me, "seller1", 30.0, 5)
        sale("t2", me, "seller2", 20.0, 10)
        // t3 is my only sale and the newest, at one minute old.
        sale("t3", "someone", me, 40.0, 1)
        harness.launch(route = "wallet")

        // 7550 cents shows as R75.50. R50.00 is my two purchases, 30 + 20, and R4.00 is my
        // earnings on t3, 40 / 10. The 3 and 2 earned on t1 and t2 belong to other sellers.
        compose.onNodeWithText("R75.50").assertExists()
        compose.onNodeWithText("R50.00").assertExists()
        compose.onNodeWithText("R4.00").assertExists()
        compose.onNodeWithText("track-t1").assertExists()
        // A smaller top means higher on screen, so the one-minute-old sale is listed above the
        // five-minute-old purchase.
        assertTrue(compose.onNodeWithText("track-t3").fetchSemanticsNode().boundsInRoot.top < compose.onNodeWithText("track-t1").fetchSemanticsNode().boundsInRoot.top)
        compose.onNodeWithText("Sales").performClick()
        compose.onNodeWithText("track-t1").assertDoesNotExist()
        compose.onNodeWithText("track-t3").assertExists()
        compose.onNodeWithText("Purchases").performClick()
        compose.onNodeWithText("track-t2").assertExists()
    }

    @Test
    fun addingFundsRecordsTheCheckoutAndStartsThePayment() {
        val me = harness.signUp()
        harness.launch(route = "wallet")
        compose.onNodeWithText("Add funds").performClick()
        compose.onNodeWithText("R200").performClick()
        compose.onNodeWithText("Continue to payment").performClick()
        compose.waitForIdle()

        // single() fails unless exactly one checkout document was written.
        val checkout = done(harness.db.collection("peach_checkouts").get()).documents.single()
        assertEquals(me, checkout.getString("userId"))
        assertEquals(200.0, checkout.getDouble("amount")!!, 0.0)
        assertEquals("pending", checkout.getString("status"))
        // Robolectric records the started intent rather than running the activity, so the wallet
        // screen is still composed afterwards.
        val started = shadowOf(harness.app).nextStartedActivity
        assertEquals(PeachPaymentActivity::class.java.name, started.component!!.className)
        // The activity is handed the checkout's generated document id.
        assertEquals(checkout.id, started.getStringExtra(PeachPaymentActivity.EXTRA_CHECKOUT_ID))
        assertEquals(200.0, started.getDoubleExtra(PeachPaymentActivity.EXTRA_AMOUNT, 0.0), 0.0)
        compose.onNodeWithText("Add funds").assertExists()
    }

    /**
     * Launches the payment activity as the wallet would, then plays out the checkout page by hand:
     * the page finishes loading, then redirects to RESULT_URL with a resourcePath naming this
     * checkout.
     */
    private fun pay(checkoutId: String): ActivityScenario<PeachPaymentActivity> {
        val intent = Intent(harness.app, PeachPaymentActivity::class.java)
            .putExtra(PeachPaymentActivity.EXTRA_CHECKOUT_ID, checkoutId)
            .putExtra(PeachPaymentActivity.EXTRA_AMOUNT, 200.0)
        val scenario = ActivityScenario.launch<PeachPaymentActivity>(intent)
        harness.idle()
        scenario.onActivity { activity ->
            val webView = findWebView(activity.window.decorView)
            val client = shadowOf(webView).webViewClient
            client.onPageFinished(webView, "https://checkout")
            @Suppress("DEPRECATION")
            assertTrue(client.shouldOverrideUrlLoading(webView, "${PeachPaymentActivity.RESULT_URL}?resourcePath=/v1/checkouts/$checkoutId/payment"))
        }
        // Idling lets the work started by the redirect finish before the caller checks the screen.
        harness.idle()
        return scenario
    }

    /**
     * Depth-first search for the first WebView. A leaf that is not a WebView fails the ViewGroup
     * cast, which runCatching turns into null, and firstNotNullOf throws NoSuchElementException
     * when no child yields one.
     */
    private fun findWebView(view: View): WebView = view as? WebView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { i -> runCatching { findWebView(view.getChildAt(i)) }.getOrNull() }

    @Test
    fun anUnpaidCheckoutShowsPaymentFailedAndLeavesTheBalance() {
        val me = harness.signUp()
        harness.seed("USERS/$me", mapOf("wallet_balance" to 1000L))
        harness.seed("peach_checkouts/co1", mapOf("userId" to me, "amount" to 200.0, "status" to "pending"))
        pay("co1")
        compose.onNodeWithText("Payment Failed").assertExists()
        compose.onNodeWithText("Close").performClick()
        // A failed payment credits nothing, so the balance stays at 1000 cents.
        assertEquals(1000L, done(harness.db.document("USERS/$me").get()).getLong("wallet_balance"))
    }

    @Test
    fun aCheckoutTheTestMarksPaidShowsPaymentSuccessfulWithItsAmount() {
        val me = harness.signUp()
        // Only a test may mark a checkout paid: the billing stand-in never does.
        harness.seed("peach_checkouts/co2", mapOf("userId" to me, "amount" to 200.0, "status" to "paid"))
        pay("co2")
        compose.onNodeWithText("Payment Successful").assertExists()
        // 200.00 matches both the checkout's amount and the EXTRA_AMOUNT that pay() passes.
        compose.onNodeWithText("Amount paid: 200.00").assertExists()
    }
}
