/*
 * Shows the signed-in user's wallet. Two flows from FirebaseRepository keep the balance and the
 * transaction list in Compose state, and the list is filtered by the selected tab before it
 * reaches the LazyColumn. The header card's button opens AddFundsDialog. Confirming builds a
 * PeachCheckout, records the top-up through the repository, then navigates to the payment route
 * with the checkout id; any exception becomes text under the balance. TransactionRow draws each
 * entry from the user's side, as a sale or a purchase.
 */
package com.sytetor.companion.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.sytetor.companion.data.models.ByMEConstants
import com.sytetor.companion.data.models.PeachCheckout
import com.sytetor.companion.data.models.Transaction
import com.sytetor.companion.data.repository.FirebaseRepository
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The dialog starts on index 1 (100.0). Chip labels use toInt, so 50.0 shows as R50.
 */
private val FUND_AMOUNTS = listOf(50.0, 100.0, 200.0, 500.0)

/** Balance, totals and transactions of the wallet; "Add funds" pays through Peach. */
@Composable
fun WalletScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val auth = FirebaseAuth.getInstance()
    // auth.currentUser is a plain getter, not Compose state, so the user is read again only when
    // this composable recomposes for some other reason.
    val currentUser = auth.currentUser
    // remember keeps one repository across recompositions, so the effect and the payment code
    // share it.
    val repository = remember { FirebaseRepository(auth, FirebaseFirestore.getInstance(), FirebaseFunctions.getInstance()) }
    val balance = remember { mutableStateOf(0.0) }
    val transactions = remember { mutableStateOf<List<Transaction>>(emptyList()) }
    // 0 shows all transactions, 1 those the user bought, 2 those the user sold; any other value
    // falls through to all.
    val selectedTab = remember { mutableStateOf(0) }
    val showAddFunds = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on the uid. When it changes, the effect and both child collectors are cancelled and
    // restarted for the new user. With no user nothing is collected, and the values stay 0.0 and
    // empty.
    LaunchedEffect(currentUser?.uid) {
        if (currentUser == null) return@LaunchedEffect
        // The flows are launched separately because collect suspends while its flow runs; a second
        // collect in the same coroutine would start only after the first flow completed.
        launch { repository.getWalletBalance().collect { balance.value = it } }
        launch { repository.getTransactions().collect { transactions.value = it } }
    }

    // A transaction where the user is both buyer and seller appears under tab 1 and under tab 2.
    val shown = transactions.value.filter {
        when (selectedTab.value) {
            1 -> it.buyerId == currentUser?.uid
            2 -> it.sellerId == currentUser?.uid
            else -> true
        }
    }

    AppBackground {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Available balance", color = TextSecondary)
                        // "%.2f" formats with the default locale, so 12.5 reads R12.50 in an
                        // English locale, and the separator follows the device.
                        Text("R" + "%.2f".format(balance.value), color = TextPrimary, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        Button(onClick = { showAddFunds.value = true }, colors = ButtonDefaults.buttonColors(containerColor = ByMEPurple)) {
                            Text("Add funds")
                        }
                        errorMessage.value?.let { Text(it, color = TextSecondary) }
                    }
                }
            }
            item { WalletScreenEarningsItem(transactions, currentUser)(this) }
            item { WalletTabRowItem(selectedTab)(this) }
            // This checks the filtered list, so a tab with no matches shows the text even when
            // other tabs have entries.
            if (shown.isEmpty()) {
                item { Text("No transactions yet", color = TextSecondary, modifier = Modifier.padding(horizontal = 16.dp)) }
            }
            // Lazy list keys must be unique, so two shown transactions with the same transactionId
            // make Compose throw.
            items(shown, key = { it.transactionId }) { transaction -> TransactionRow(transaction, currentUser?.uid) }
        }
    }

    if (showAddFunds.value) {
        AddFundsDialog(onDismiss = { showAddFunds.value = false }) { amount ->
            showAddFunds.value = false
            // The dialog is closed first, so with no signed-in user a confirm only dismisses it
            // and starts nothing.
            val uid = currentUser?.uid ?: return@AddFundsDialog
            // The checkout id is a fresh random UUID. merchantTransactionId joins the uid and the
            // epoch millis: uid "u1" at 1000 gives "u1-1000".
            val checkout = PeachCheckout(
                checkoutId = UUID.randomUUID().toString(),
                entityId = ByMEConstants.PEACH_ENTITY_ID,
                amount = amount,
                merchantTransactionId = "$uid-${System.currentTimeMillis()}"
            )
            scope.launch {
                try {
                    // This runs before navigation. If recording the top-up throws, the payment
                    // route is never opened and the message appears in the header card.
                    repository.addFundsToWallet(checkout.amount, checkout.checkoutId)
                    navController.navigate("peach_payment/${checkout.checkoutId}")
                    // Set after navigate, so it goes on whichever back-stack entry is current once
                    // navigate returns.
                    navController.currentBackStackEntry?.savedStateHandle?.set("amount", checkout.amount)
                } catch (e: Exception) {
                    errorMessage.value = "Could not start payment: ${e.message}"
                }
            }
        }
    }
}

@Composable
private fun AddFundsDialog(onDismiss: () -> Unit, onConfirm: (Double) -> Unit) {
    // Remembered inside the dialog, which leaves composition when hidden, so each opening starts
    // again at 100.0.
    val amount = remember { mutableStateOf(FUND_AMOUNTS[1]) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add funds") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FUND_AMOUNTS.forEach { value ->
                    FilterChip(selected = amount.value == value, onClick = { amount.value = value }, label = { Text("R${value.toInt()}") })
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(amount.value) }) { Text("Continue to payment") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun TransactionRow(transaction: Transaction, uid: String?) {
    // Anything the user did not sell renders as a purchase, including entries where the user is
    // not the buyer either.
    val sold = transaction.sellerId == uid
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(if (sold) "Sale" else "Purchase", color = TextPrimary, fontWeight = FontWeight.Medium)
            Text(transaction.trackId, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Sales show the seller's share, purchases the full amount. With amount 30.0 and
        // sellerEarnings 24.0, the seller sees +R24.00 and the buyer sees -R30.00.
        Text(
            (if (sold) "+R" else "-R") + "%.2f".format(if (sold) transaction.sellerEarnings else transaction.amount),
            color = if (sold) ByMEGreen else TextPrimary
        )
    }
}

@Composable
fun StatCard(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has no content description, so accessibility services read only the value
            // and label texts.
            Icon(icon, contentDescription = null, tint = ByMEPurple)
            Text(value, color = TextPrimary, fontWeight = FontWeight.Bold)
            Text(label, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
