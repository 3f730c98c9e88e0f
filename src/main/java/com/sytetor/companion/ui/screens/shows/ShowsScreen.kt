package com.sytetor.companion.ui.screens.shows

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.sytetor.companion.data.models.millisOf
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary

/** Live, upcoming and past shows, and the pickup QR codes of the user's pending merch orders. */
@Composable
fun ShowsScreen(navController: NavController, bleService: BLEService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val selectedTab = remember { mutableStateOf(0) }
    val liveShows = remember { mutableStateOf<List<Show>>(emptyList()) }
    val upcomingShows = remember { mutableStateOf<List<Show>>(emptyList()) }
    val pastShows = remember { mutableStateOf<List<Show>>(emptyList()) }
    val pendingOrders = remember { mutableStateOf<List<PendingOrder>>(emptyList()) }
    val showQRDialog = remember { mutableStateOf(false) }
    val selectedOrderForQR = remember { mutableStateOf<PendingOrder?>(null) }
    val activeShows = bleService.activeShows.collectAsState()

    DisposableEffect(Unit) {
        val showsListener = db.collection("shows").addSnapshotListener { snapshot, _ ->
            val shows = snapshot?.documents?.map { toShow(it, System.currentTimeMillis()) } ?: return@addSnapshotListener
            liveShows.value = shows.filter { it.isLive }.sortedBy { it.endTime }
            upcomingShows.value = shows.filter { it.isUpcoming }.sortedBy { it.startTime }
            pastShows.value = shows.filter { it.isPast }.sortedByDescending { it.endTime }
        }
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        val ordersListener = uid?.let {
            db.collection("USERS").document(it).collection("orders")
                .whereEqualTo("status", "pending_pickup")
                .addSnapshotListener { snapshot, _ ->
                    pendingOrders.value = snapshot?.documents?.mapNotNull { doc ->
                        doc.toObject(PendingOrder::class.java)?.copy(orderId = doc.id)
                    } ?: emptyList()
                }
        }
        onDispose {
            showsListener.remove()
            ordersListener?.remove()
        }
    }

    val shows = when (selectedTab.value) {
        0 -> liveShows.value
        1 -> upcomingShows.value
        else -> pastShows.value
    }

    AppBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            Text("Shows", color = TextPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp))
            TabRow(selectedTabIndex = selectedTab.value, containerColor = Color.Transparent, contentColor = TextPrimary) {
                TabsContent(selectedTab, liveShows, upcomingShows)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (pendingOrders.value.isNotEmpty()) {
                    item { PendingOrdersCard(pendingOrders.value, showQRDialog, selectedOrderForQR) }
                }
                item { SectionTitleItem(selectedTab) }
                if (shows.isEmpty()) {
                    item { Text("No shows here yet", color = TextSecondary) }
                }
                items(
                    count = shows.size,
                    key = ItemKeyAt(ShowIdKey, shows),
                    contentType = ItemContentTypeAt(NullItemContentType, shows)
                ) { index ->
                    val show = shows[index]
                    ShowCard(
                        show = show,
                        minutesLeft = activeShows.value.firstOrNull { it.showId == show.showId }?.remainingMinutes,
                        onClick = ShowClickAction(show, scope, navController, context, db)
                    )
                }
            }
        }
    }

    if (showQRDialog.value) {
        Dialog(onDismissRequest = {
            showQRDialog.value = false
            selectedOrderForQR.value = null
        }) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                ShowsScreenQrContent(showQRDialog, selectedOrderForQR)
            }
        }
    }
}

@Composable
private fun PendingOrdersCard(orders: List<PendingOrder>, showQRDialog: MutableState<Boolean>, selectedOrderForQR: MutableState<PendingOrder?>) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Merch to pick up", color = TextPrimary, fontWeight = FontWeight.Bold)
            orders.forEach { order ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        selectedOrderForQR.value = order
                        showQRDialog.value = true
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(order.showName ?: "Merch Order", color = TextPrimary)
                        Text("${order.items.sumOf { it.qty }} items · R${order.totalCents / 100}", color = TextSecondary)
                    }
                    Icon(Icons.Default.QrCode, contentDescription = "Show pickup QR", tint = ByMEGreen)
                }
            }
        }
    }
}

@Composable
private fun ShowCard(show: Show, minutesLeft: Int?, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(64.dp).background(ByMEPurple.copy(alpha = 0.3f), RoundedCornerShape(8.dp))) {
                if (!show.imageURL.isNullOrEmpty()) {
                    AsyncImage(model = show.imageURL, contentDescription = show.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(show.title, color = TextPrimary, fontWeight = FontWeight.Bold)
                Text(show.artistName, color = TextSecondary)
                if (show.venue.isNotEmpty()) Text(show.venue, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                Text(
                    text = when {
                        show.isLive && minutesLeft != null -> "LIVE · $minutesLeft min left"
                        show.isLive -> "LIVE · ${show.durationText}"
                        show.isPast -> show.endedAgoText
                        else -> show.durationText
                    },
                    color = if (show.isLive) ByMEGreen else TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
internal fun LiveTabLabel(liveShows: MutableState<List<Show>>) {
    Text("Live (${liveShows.value.size})", maxLines = 1)
}

@Composable
internal fun UpcomingTabLabel(upcomingShows: MutableState<List<Show>>) {
    Text("Upcoming (${upcomingShows.value.size})", maxLines = 1)
}

@Composable
internal fun PastTabLabel() {
    Text("Past", maxLines = 1)
}

/** A show document as a Show, placed live, upcoming or past by its times against now. */
internal fun toShow(doc: DocumentSnapshot, now: Long): Show {
    val start = millisOf(doc.get("startTime")) ?: 0L
    val end = millisOf(doc.get("endTime")) ?: (start + (doc.getLong("duration") ?: 60L) * 60_000)
    @Suppress("UNCHECKED_CAST")
    val coordinates = doc.get("venue.coordinates") as? Map<String, Any>
    return Show(
        showId = doc.id,
        title = doc.getString("title") ?: doc.getString("showName") ?: "Show",
        artistName = doc.getString("artistName") ?: "",
        artistId = doc.getString("artistId") ?: doc.getString("channelId") ?: "",
        imageURL = doc.getString("imageURL"),
        venue = doc.getString("venueName") ?: "",
        location = doc.getString("location") ?: "",
        latitude = coordinates?.get("latitude") as? Double,
        longitude = coordinates?.get("longitude") as? Double,
        startTime = start,
        endTime = end,
        isLive = now in start until end,
        isUpcoming = now < start,
        isPast = now >= end,
        genre = doc.getString("genre") ?: "",
        trackCount = doc.getLong("trackCount")?.toInt() ?: 0
    )
}

/** A black-on-white QR code of the text, or null when it cannot be encoded. */
internal fun generateQRCode(text: String): Bitmap? {
    return try {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
            }
        }
        bitmap
    } catch (e: WriterException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
