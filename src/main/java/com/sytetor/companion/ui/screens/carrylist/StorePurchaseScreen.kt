package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.toTrack
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.tasks.await

/**
 * The carrylist's buy confirmation for a track of the user's own carrylist, or of the carrylist of a
 * user it was detected from (bought from that user), opened from elsewhere. The purchase's outcome
 * is shown before the screen closes.
 */
@Composable
fun StorePurchaseScreen(trackId: String, onDismiss: () -> Unit, viewModel: CarrylistViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val detectedTrack = remember { mutableStateOf<Track?>(null) }
    val searched = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        viewModel.loadCarrylist()
        detectedTrack.value = findDetectedTrack(trackId)
        searched.value = true
    }
    val message = uiState.purchaseMessage
    if (message != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
            text = { Text(message, color = TextPrimary) },
            containerColor = GlassColors.cardBackground
        )
        return
    }
    if (uiState.isPurchasing) {
        CircularProgressIndicator(color = ByMEPurple, modifier = Modifier.padding(16.dp))
        return
    }
    val track = uiState.carrylistTracks.firstOrNull { it.trackId == trackId } ?: detectedTrack.value
    if (track == null) {
        if (searched.value) Text("Track not found", color = TextSecondary, modifier = Modifier.padding(16.dp))
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        // The screen stays until the purchase has an outcome to show.
        confirmButton = { confirmDialogConfirm(track = track, viewModel = viewModel, onDismiss = {}) },
        dismissButton = { confirmDialogCancel(onDismiss) },
        title = { confirmDialogTitle(track) },
        text = { confirmDialogText(track) },
        containerColor = GlassColors.cardBackground
    )
}

/** The track in the carrylist of a user the signed-in user detected, sold by that user; else null. */
private suspend fun findDetectedTrack(trackId: String): Track? {
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
    val users = FirebaseFirestore.getInstance().collection("USERS")
    val sources = users.document(uid).collection("detectionHistory").get().await().documents
        .mapNotNull { it.getString("sourceUserId") }.distinct()
    for (source in sources) {
        val doc = users.document(source).collection("carrylist").document(trackId).get().await()
        doc.data?.toTrack()?.let { return it.copy(trackId = doc.id, sellerUid = source) }
    }
    return null
}
