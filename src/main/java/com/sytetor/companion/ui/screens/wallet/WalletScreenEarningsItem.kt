/*
 * Shows the signed-in user's wallet totals, derived from a caller-owned transaction list, as three
 * equal-width cards in one lazy-list row. Because the list is read through its MutableState during
 * composition, replacing it recomputes all three totals.
 */
package com.sytetor.companion.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sytetor.companion.data.models.Transaction
import com.google.firebase.auth.FirebaseUser

/**
 * Row of wallet statistics: earnings, amount spent and number of tracks sold.
 */
class WalletScreenEarningsItem(
private val transactions: MutableState<List<Transaction>>,
private val currentUser: FirebaseUser?) {
@Composable
operator fun invoke(item: LazyItemScope ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Sums sellerEarnings over the transactions where the current user is the
                    // seller; with amounts of 10.0 and 2.5, for example, the card reads R12.50.
                    val earnings = transactions.value.filter { it.sellerId == currentUser?.uid }.sumOf { it.sellerEarnings }
                    // Giving each card weight(1f) splits the width left after the two 8dp gaps
                    // into equal thirds.
                    StatCard("Earnings", "R" + String.format("%.2f", earnings), Icons.Filled.TrendingUp, modifier = Modifier.weight(1f))
                    // Spent adds up the full amount of each purchase where the user is the buyer,
                    // rather than any seller share.
                    val spent = transactions.value.filter { it.buyerId == currentUser?.uid }.sumOf { it.amount }
                    StatCard("Spent", "R" + String.format("%.2f", spent), Icons.Filled.ShoppingCart, modifier = Modifier.weight(1f))
                    // Counts the matching transactions rather than distinct tracks, so a track
                    // sold twice adds two.
                    StatCard("Tracks Sold", transactions.value.filter { it.sellerId == currentUser?.uid }.size.toString(), Icons.Filled.MusicNote, modifier = Modifier.weight(1f))
                }
}
}
