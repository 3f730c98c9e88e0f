/*
 * Runs a wallet top-up checkout inside a WebView. onCreate reads the checkout id and amount from
 * intent extras, closes at once if the id is missing, and hands both to the content composable.
 * PeachPaymentWebView loads a small HTML page whose script fetches the provider's payment widget
 * for that checkout. When the form navigates to RESULT_URL, the client intercepts that navigation
 * and passes on the resourcePath query value. verifyPayment sends the checkout id, amount and that
 * path to a callable function and maps the reply to a PaymentStatus.
 */
package com.sytetor.companion.ui.wallet

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.functions.FirebaseFunctions
import com.sytetor.companion.data.models.ByMEConstants
import com.sytetor.companion.ui.theme.ByMECompanionTheme
import kotlinx.coroutines.tasks.await

/** Pays a wallet top-up through Peach's checkout form, then asks the backend whether it was paid. */
class PeachPaymentActivity : ComponentActivity() {

    /**
     * In the shown code, verifyPayment returns only Success or Failed; Failed carries a readable
     * reason.
     */
    sealed class PaymentStatus {
        object Processing : PaymentStatus()
        object Success : PaymentStatus()
        data class Failed(val reason: String) : PaymentStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val checkoutId = intent.getStringExtra(EXTRA_CHECKOUT_ID)
        // Without a checkout id there is nothing to pay, so the activity finishes before setting
        // any content.
        if (checkoutId == null) {
            finish()
            return
        }
        // A missing amount extra reads as 0.0, which the page shows as R0.00.
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        val content = PeachPaymentActivityContent(this, checkoutId, amount)
        setContent { ByMECompanionTheme { content() } }
    }

    /** Peach's payment form for the checkout; it returns to RESULT_URL with the payment's resource path. */
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    fun PeachPaymentWebView(
        checkoutId: String,
        amount: Double,
        onWebViewLoaded: () -> Unit,
        onPaymentResult: (String) -> Unit
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        // This fires for every page that finishes loading in this WebView, so the
                        // callback can run more than once.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            onWebViewLoaded()
                        }

                        @Deprecated("Still called below API 24")
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            // A prefix match, so RESULT_URL with any query counts; returning false
                            // lets the WebView load other URLs itself. RESULT_URL?resourcePath=abc
                            // passes "abc"; a URL without the parameter passes an empty string.
                            if (url == null || !url.startsWith(RESULT_URL)) return false
                            onPaymentResult(Uri.parse(url).getQueryParameter("resourcePath") ?: "")
                            return true
                        }

                        // The newer overload delegates, so both API levels share one check.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                            @Suppress("DEPRECATION") shouldOverrideUrlLoading(view, request?.url?.toString())
                    }
                    // The base URL gives the inline page the provider host as its origin instead
                    // of a blank one.
                    loadDataWithBaseURL(PEACH_HOST, checkoutForm(checkoutId, amount), "text/html", "UTF-8", null)
                }
            }
        )
    }

    /** Asks the backend whether the checkout was paid. */
    suspend fun verifyPayment(checkoutId: String, amount: Double, result: String): PaymentStatus {
        return try {
            val response = FirebaseFunctions.getInstance().getHttpsCallable("verifyPeachPayment")
                .call(mapOf("checkoutId" to checkoutId, "amount" to amount, "resourcePath" to result))
                .await()
            // Only a Map reply whose "paid" entry is Boolean true counts. A string "true", a
            // missing key or any other reply type gives Failed.
            if ((response.data as? Map<*, *>)?.get("paid") == true) PaymentStatus.Success
            else PaymentStatus.Failed("Payment not completed")
        } catch (e: Exception) {
            // Any exception from the call ends here, so callers get a Failed instead of a throw.
            PaymentStatus.Failed(e.message ?: "Verification failed")
        }
    }

    /**
     * The ids go into the script query as they are; &amp; is the HTML form of the & separator.
     */
    private fun checkoutForm(checkoutId: String, amount: Double) = """
        <html><body>
        <p>Top up R${"%.2f".format(amount)}</p>
        <script src="$PEACH_HOST/v1/paymentWidgets.js?checkoutId=$checkoutId&amp;entityId=${ByMEConstants.PEACH_ENTITY_ID}"></script>
        <form action="$RESULT_URL" class="paymentWidgets" data-brands="VISA MASTER"></form>
        </body></html>
    """.trimIndent()

    companion object {
        const val EXTRA_CHECKOUT_ID = "checkoutId"
        const val EXTRA_AMOUNT = "amount"
        // This is both the form's action and the prefix the WebView client intercepts, so the two
        // always match.
        const val RESULT_URL = "companion://payment-result"
        private const val PEACH_HOST = "https://eu-test.oppwa.com"
    }
}
