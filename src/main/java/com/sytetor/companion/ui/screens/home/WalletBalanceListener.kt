/*
 * Writes the document's wallet_balance into the cents state and falls back to 0 when the field is
 * missing, so the state never holds null.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentSnapshot

class WalletBalanceListener(
    private val walletBalanceCents: MutableState<Long>
) : (DocumentSnapshot) -> Unit {
    override fun invoke(doc: DocumentSnapshot) {
        setWalletBalanceCents(walletBalanceCents, doc.getLong("wallet_balance") ?: 0L)
    }
}
