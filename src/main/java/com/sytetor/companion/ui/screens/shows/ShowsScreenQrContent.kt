/*
 * Draws the body of the pickup QR dialog from two pieces of state that the caller shares with it.
 * The visibility flag and the selected order are both read and written here. A header row holds a
 * title and a close button that resets both values. Below it come a QR image built from the order
 * id, the show name, a shortened order id, one line per item and a pickup hint. Every order field
 * is read through safe calls, so the card still draws when no order is selected.
 */
package com.sytetor.companion.ui.screens.shows

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the pickup QR dialog
@Composable
internal fun ColumnScope.ShowsScreenQrContent(
    showQRDialog: MutableState<Boolean>,
    selectedOrderForQR: MutableState<PendingOrder?>
) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Pickup QR Code",
                    color = Color(0xFF1A1A2E),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Closing sets the visibility flag to false and also clears the selected order, so
                // the next time the dialog opens it starts with no order carried over.
                IconButton(
                    onClick = {
                        showQRDialog.value = false
                        selectedOrderForQR.value = null
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close"
                        )
                    }
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            val order = selectedOrderForQR.value
            // Keyed on the order id, so the QR bitmap is rebuilt only when a different order is
            // selected, not on every recomposition; a null order passes an empty string to the
            // generator.
            val qrBitmap = remember(order?.orderId) {
                generateQRCode(order?.orderId ?: "")
            }
            // The image is left out entirely when the generator returns null, and the text below
            // moves up.
            if (qrBitmap != null) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "QR Code",
                    modifier = Modifier.size(200.dp).background(Color.White)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Falls back to the label "Merch Order" whenever the safe-call chain yields null.
            Text(
                text = order?.showName ?: "Merch Order",
                color = Color(0xFF1A1A2E),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // Shows only the last eight characters of the id, so "A1B2C3D4E5F6" becomes
            // "C3D4E5F6"; ids of eight characters or fewer are shown whole.
            Text(
                text = "Order: ${order?.orderId?.takeLast(8)}",
                color = Color.Gray,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Writes one line per item as quantity then title, e.g. qty 2 and title "Tee" gives
            // "2x Tee"; nothing is drawn when there is no order or no item list.
            order?.items?.forEach { item ->
                Text(
                    text = "${item.qty}x ${item.title}",
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Show this QR to vendor for pickup",
                color = Color.Gray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
}
