package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sytetor.companion.ui.theme.GlassColors

/** The carrylist's buy confirmation for one of the user's carrylist tracks, opened from elsewhere. */
@Composable
fun StorePurchaseScreen(trackId: String, onDismiss: () -> Unit, viewModel: CarrylistViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadCarrylist() }
    val track = uiState.carrylistTracks.firstOrNull { it.trackId == trackId } ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { confirmDialogConfirm(track = track, viewModel = viewModel, onDismiss = onDismiss) },
        dismissButton = { confirmDialogCancel(onDismiss) },
        title = { confirmDialogTitle(track) },
        text = { confirmDialogText(track) },
        containerColor = GlassColors.cardBackground
    )
}
