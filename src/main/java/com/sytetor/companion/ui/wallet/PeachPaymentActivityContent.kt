/*
 * Shows a payment screen that hosts the activity's Peach payment web view and reacts to its
 * callbacks. When the web view reports it has loaded, the loading spinner is removed. When it
 * reports a payment result, a coroutine asks the activity to verify the checkout id, amount and
 * result, and stores the returned status. That state change recomposes the screen and shows a
 * success or failure dialog, from which the activity is finished.
 */
package com.sytetor.companion.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

internal class PeachPaymentActivityContent(
    private val activity: PeachPaymentActivity,
    private val checkoutId: String,
    private val amount: Double
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Starts true so the spinner covers the web view until onWebViewLoaded clears it; remember
        // keeps both values across recompositions.
        var isLoading by remember { mutableStateOf(true) }
        var paymentStatus by remember { mutableStateOf<PeachPaymentActivity.PaymentStatus>(PeachPaymentActivity.PaymentStatus.Processing) }
        // This scope is cancelled when the composable leaves composition, so a verification still
        // running then is cancelled too.
        val scope = rememberCoroutineScope()

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Payment") }
                )
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                activity.PeachPaymentWebView(
                    checkoutId = checkoutId,
                    amount = amount,
                    onWebViewLoaded = { isLoading = false },
                    onPaymentResult = { result ->
                        scope.launch {
                            // The result is written from the coroutine; the assignment triggers
                            // recomposition, and until it happens the status stays Processing.
                            paymentStatus = activity.verifyPayment(checkoutId, amount, result)
                        }
                    }
                )

                // Box draws later children on top, so the spinner is shown over the web view
                // rather than beside it.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                // Processing, and any other status, falls to else and shows no dialog.
                when (paymentStatus) {
                    is PeachPaymentActivity.PaymentStatus.Success -> {
                        // The empty onDismissRequest means back presses and outside taps leave
                        // this dialog open, so only Done finishes the activity. The amount uses
                        // the default locale, e.g. 12.5 shows as 12.50.
                        AlertDialog(
                            onDismissRequest = { },
                            confirmButton = {
                                TextButton(onClick = { activity.finish() }) {
                                    Text("Done")
                                }
                            },
                            title = { Text("Payment Successful") },
                            text = { Text("Amount paid: %.2f".format(amount)) }
                        )
                    }

                    is PeachPaymentActivity.PaymentStatus.Failed -> {
                        // Unlike the success dialog, dismissing this one also finishes the
                        // activity.
                        AlertDialog(
                            onDismissRequest = { activity.finish() },
                            confirmButton = {
                                TextButton(onClick = { activity.finish() }) {
                                    Text("Close")
                                }
                            },
                            title = { Text("Payment Failed") },
                            text = { Text("Your payment could not be completed.") }
                        )
                    }

                    else -> {}
                }
            }
        }
    }
}
