/*
 * Builds the detection history list as LazyColumn items. Records are grouped by their formatted
 * local date, and each group adds a header item followed by one keyed card per record. A card's
 * expanded state lives in the shared expandedRecords set, which is replaced on every toggle.
 * Purchase requests go to the store route for signed-in users and to login otherwise.
 */
package com.sytetor.companion.ui.screens.detection

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal class DetectionHistoryGroupsContent(
    private val detectionRecords: MutableState<List<DetectionRecord>>,
    private val expandedRecords: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val firestore: FirebaseFirestore,
    private val navController: NavController,
    private val currentUser: FirebaseUser?
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The pattern has no year, so records from the same day in different years fall into one
        // group. groupBy keeps groups in the order their dates first appear in the list.
        val groupedRecords = detectionRecords.value.groupBy { record ->
            SimpleDateFormat("EEEE, MMM dd", Locale.getDefault()).format(Date(record.detectedAt))
        }

        groupedRecords.forEach { (date, records) ->
            lazyColumn.item { DetectionHistoryDateHeader(date) }
            // Keys come from record.id. Compose requires unique keys across the whole LazyColumn,
            // so a duplicate id anywhere in the list causes a failure.
            lazyColumn.items(
                records, key = { record -> record.id }
            ) { record ->
                DetectionRecordCard(
                    record = record,
                    isExpanded = expandedRecords.value.contains(record.id),
                    onToggleExpand = {
                        expandedRecords.value = if (expandedRecords.value.contains(record.id)) {
                            expandedRecords.value - record.id
                        } else {
                            expandedRecords.value + record.id
                        }
                    },
                    onPurchaseTrack = { track ->
                        if (currentUser != null) {
                            // The route embeds the trackId directly, for example
                            // store_purchase/42.
                            navController.navigate("store_purchase/${track.trackId}")
                        } else {
                            navController.navigate("login")
                        }
                    }
                )
            }
        }
    }
}
