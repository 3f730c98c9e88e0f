/*
 * Shows the user's detection history, merged from two Firestore sources. Records in
 * USERS/{uid}/detectionHistory name the user detected. GPS records in detection_history are each
 * joined with their shows document. The merged list is cut to the chosen date range by filterStart
 * and sorted newest first. Picking a chip reruns the whole load. Expanding a record that names a
 * source user fetches that user's carrylist into the record, so its tracks can be bought.
 */
package com.sytetor.companion.ui.screens.detection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.millisOf
import com.sytetor.companion.data.models.toTrack
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import com.sytetor.companion.utils.IdGenerator
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Carrylists this user copied from others, grouped by day, narrowed by a date filter. */
@Composable
fun DetectionHistoryScreen(navController: NavController) {
    // Handed to the list content for work started from taps.
    val scope = rememberCoroutineScope()
    val firestore = FirebaseFirestore.getInstance()
    val currentUser = FirebaseAuth.getInstance().currentUser
    // Starts on ALL_TIME, so the first load keeps every record.
    val dateFilter = remember { mutableStateOf(DateFilter.ALL_TIME) }
    val detectionRecords = remember { mutableStateOf<List<DetectionRecord>>(emptyList()) }
    // Ids of records whose cards are open; a second effect loads tracks for them.
    val expandedRecords = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on the filter, so each chip change cancels any running load and reads both collections
    // again; the date range is applied only afterwards, on the client.
    LaunchedEffect(dateFilter.value) {
        // Without a signed-in user nothing is read and the list keeps its last value, which is
        // empty at first.
        val uid = currentUser?.uid ?: return@LaunchedEffect
        // The cutoff is computed once per run from the current clock.
        val since = filterStart(dateFilter.value, System.currentTimeMillis())
        val docs = firestore.collection("USERS").document(uid).collection("detectionHistory").get().await().documents
        // LocationService logs each GPS detection at a show in detection_history.
        val gpsDocs = firestore.collection("USERS").document(uid).collection("detection_history").get().await().documents
        // Each GPS fix at a show logs a record, so each show is read once for all of its records.
        val shows = gpsDocs.mapNotNull { it.getString("showId") }.distinct()
            .associateWith { firestore.collection("shows").document(it).get().await() }
        // A record with no showId, or one not in the map, gets a null show and falls back to GPS
        // defaults.
        val gpsRecords = gpsDocs.map { doc -> gpsRecord(doc, doc.getString("showId")?.let(shows::get)) }
        // Missing fields become "", 0 or null. A detectedAt of 0 survives only ALL_TIME, whose
        // cutoff is Long.MIN_VALUE. The detection method is the stored value, else "SHOW" when
        // isLiveShow is true, else "BLE". Tracks start empty and are filled only on expand.
        detectionRecords.value = docs.map { doc ->
            DetectionRecord(
                id = doc.id,
                sourceUserId = doc.getString("sourceUserId") ?: "",
                sourceBymeId = doc.getString("sourceBymeId") ?: "",
                sourceShopName = doc.getString("channelShopName") ?: "",
                detectedAt = doc.getLong("detectedAt") ?: 0L,
                showName = doc.getString("showName"),
                showId = doc.getString("showId"),
                itemCount = (doc.getLong("itemCount") ?: 0L).toInt(),
                rssi = (doc.getLong("rssi") ?: 0L).toInt(),
                detectionMethod = doc.getString("detectionMethod") ?: if (doc.getBoolean("isLiveShow") == true) "SHOW" else "BLE",
                location = doc.getString("showName"),
                tracks = emptyList()
            )
        }.plus(gpsRecords).filter { it.detectedAt >= since }.sortedByDescending { it.detectedAt }
    }

    // An expanded record gets the carrylist of the user it came from, again after the records reload.
    LaunchedEffect(expandedRecords.value, detectionRecords.value) {
        // Skips records that are closed, already hold tracks, or have no source user; GPS records
        // have none. A source whose carrylist is empty is fetched again on every rerun, since its
        // tracks stay empty.
        for (record in detectionRecords.value) {
            if (record.id !in expandedRecords.value || record.tracks.isNotEmpty() || record.sourceUserId.isEmpty()) continue
            // The list may change while this await is suspended, which is why each loaded list is
            // placed by id rather than by position.
            val tracks = firestore.collection("USERS").document(record.sourceUserId).collection("carrylist").get().await()
                .documents.mapNotNull { doc -> doc.data?.toTrack()?.copy(trackId = doc.id) }
            // Writing detectionRecords changes a key of this effect, which can cancel the loop at
            // its next await and start it over. Records already filled are skipped, so the work
            // continues where it stopped.
            detectionRecords.value = detectionRecords.value.map { if (it.id == record.id) it.copy(tracks = tracks) else it }
        }
    }

    AppBackground {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text("Detection History", color = TextPrimary) },
                    navigationIcon = {
                        IconButton(onClick = { navController.navigateUp() }) { Icon(Icons.Default.ArrowBack, "Back", tint = TextPrimary) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The chips scroll sideways so every filter fits on narrow screens.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per DateFilter value, in declaration order. Choosing one sets
                    // dateFilter, which restarts the load above.
                    DateFilter.values().forEach { filter ->
                        FilterChip(
                            selected = dateFilter.value == filter,
                            onClick = { dateFilter.value = filter },
                            label = { Text(filterLabel(filter)) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ByMEPurple, selectedLabelColor = Color.White)
                        )
                    }
                }
                // This text also shows before the first load finishes and when no user is signed
                // in, since all three cases leave the list empty.
                if (detectionRecords.value.isEmpty()) {
                    Text("No detections in this period", color = TextSecondary, modifier = Modifier.padding(16.dp))
                }
                // The rows come from DetectionHistoryGroupsContent, which is handed both state
                // holders along with the scope, Firestore, navigation and the user.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = DetectionHistoryGroupsContent(detectionRecords, expandedRecords, scope, firestore, navController, currentUser)
                )
            }
        }
    }
}

/** A GPS detection at a show as a record, named after the show where its document (if read) gives a name. */
private fun gpsRecord(doc: DocumentSnapshot, show: DocumentSnapshot?): DetectionRecord {
    // The name is the show's title, else its showName. It is null when the show document was not
    // read or has neither field.
    val showName = show?.getString("title") ?: show?.getString("showName")
    val location = doc.get("location") as? Map<*, *>
    // sourceUserId is "", so expanding never fetches a carrylist for a GPS record. The shop name
    // prefers the venue, then the show name. A location map {latitude: -33.9, longitude: 18.4}
    // gives "-33.9, 18.4", and a missing key prints as null. A null timestamp gives 0.
    return DetectionRecord(
        id = doc.id,
        sourceUserId = "",
        sourceBymeId = "",
        sourceShopName = show?.getString("venueName") ?: showName ?: "",
        detectedAt = millisOf(doc.get("timestamp")) ?: 0L,
        showName = showName,
        showId = doc.getString("showId"),
        itemCount = 0,
        rssi = 0,
        detectionMethod = doc.getString("detectionMethod") ?: "GPS",
        location = location?.let { "${it["latitude"]}, ${it["longitude"]}" },
        tracks = emptyList()
    )
}

/**
 * Covers every DateFilter value; NOW is labelled as the last hour, matching filterStart.
 */
private fun filterLabel(filter: DateFilter) = when (filter) {
    DateFilter.NOW -> "Last hour"
    DateFilter.TODAY -> "Today"
    DateFilter.THIS_WEEK -> "This week"
    DateFilter.THIS_MONTH -> "This month"
    DateFilter.ALL_TIME -> "All time"
}

/** The earliest detection time the filter keeps. */
internal fun filterStart(filter: DateFilter, now: Long): Long {
    // Midnight at the start of today, in the default time zone and calendar, which the day-based
    // filters move back from.
    val day = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return when (filter) {
        // One hour back: 60 × 60 × 1000 = 3,600,000 ms before now.
        DateFilter.NOW -> now - 60 * 60 * 1000L
        DateFilter.TODAY -> day.timeInMillis
        // Moves midnight back to the locale's first day of the week. On a Wednesday with Monday
        // first, it gives Monday 00:00.
        DateFilter.THIS_WEEK -> day.apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis
        // Day 1 of the current month at 00:00.
        DateFilter.THIS_MONTH -> day.apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        // The smallest long, so every record passes, including those with detectedAt 0.
        DateFilter.ALL_TIME -> Long.MIN_VALUE
    }
}

@Composable
internal fun DetectionHistoryDateHeader(date: String) {
    Text(date, color = ByMEPurple, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
internal fun DetectionRecordCard(
    record: DetectionRecord,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onPurchaseTrack: (Track) -> Unit
) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .clickable(onClick = if (record.itemCount > 0) onToggleExpand else DetectionRecordCardEmptyAction)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // When the record has no shop name, the formatted sourceBymeId is shown
                    // instead.
                    Text(record.sourceShopName.ifEmpty { IdGenerator.formatForDisplay(record.sourceBymeId) }, color = TextPrimary, fontWeight = FontWeight.Bold)
                    // Reads like "14:05 · Summer Show · 3 items", using the device's time zone;
                    // the show part is left out when showName is null.
                    Text(
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(record.detectedAt)) +
                            (record.showName?.let { " · $it" } ?: "") + " · ${record.itemCount} items",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Badge(containerColor = Color.White.copy(alpha = 0.1f), content = DetectionRecordBadge(record).content)
            }
            if (isExpanded) {
                // Tracks stay empty until the expansion effect loads them, so an open card briefly
                // shows nothing below its header.
                record.tracks.forEach { track ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${track.title} · ${track.formattedPrice}", color = TextPrimary, modifier = Modifier.weight(1f))
                        // The tap handler comes from DetectionRecordPurchaseAction, given the
                        // purchase callback and this track.
                        TextButton(onClick = DetectionRecordPurchaseAction(onPurchaseTrack, track)) { Text("Buy", color = ByMEPurple) }
                    }
                }
            }
        }
    }
}
