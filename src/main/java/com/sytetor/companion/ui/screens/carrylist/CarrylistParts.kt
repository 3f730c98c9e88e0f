/*
 * Builds the carrylist screen's Compose pieces. A top bar shows the total track count and an alert
 * dot on its filter button. A lazy list shows the caller's already filtered tracks, with a
 * purchase message card and a loading or empty row above them. Small dialog parts confirm a buy by
 * calling CarrylistViewModel.purchaseTrack. The caller owns the sort, filter and sheet state and
 * passes it in as MutableState or callbacks; only the set of expanded cards lives here.
 */
package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.TextMuted
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary

@Composable
internal fun CarrylistTopBar(
    uiState: CarrylistUiState,
    showFilterSheet: MutableState<Boolean>,
    selectedFilter: CarrylistFilter,
    selectedGenre: String?
) {
    TopAppBar(
        title = {
            Column {
                Text("My Carrylist", color = TextPrimary, fontWeight = FontWeight.Bold)
                // Counts uiState.carrylistTracks, the unfiltered list, so a carrylist of 10 tracks
                // with a filter leaving 3 still reads "10 items".
                Text("${uiState.carrylistTracks.size} items", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        },
        actions = {
            IconButton(onClick = { showFilterSheet.value = true }) {
                // A Badge with no content draws a dot. It appears only when the filter is not ALL
                // or a genre is chosen, so it marks any narrowing of the list.
                BadgedBox(badge = { if (selectedFilter != CarrylistFilter.ALL || selectedGenre != null) Badge(containerColor = ByMEPurple) }) {
                    Icon(Icons.Default.FilterList, contentDescription = "Sort & Filter", tint = TextPrimary)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

/**
 * Draws, in order, the sort and filter header, an optional purchase message, a loading or empty
 * row, then one card per track. Taps are passed up through the callbacks; expansion is handled
 * here.
 */
@Composable
internal fun CarrylistContent(
    uiState: CarrylistUiState,
    filteredTracks: List<Track>,
    selectedSort: MutableState<CarrylistSort>,
    selectedFilter: MutableState<CarrylistFilter>,
    onNavigateToTrack: (String) -> Unit,
    onShowTransferDialog: (Track) -> Unit,
    onShowConfirmDialog: (Track) -> Unit,
    paddingValues: PaddingValues
) {
    // Holds the trackIds of expanded cards. It is remembered per composition, so it resets when
    // this content leaves the screen. The set is replaced, never mutated, so each toggle is a new
    // value that triggers recomposition.
    val expandedIds = remember { mutableStateOf(setOf<String>()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header comes first and scrolls with the tracks, and it gets the sort and filter
        // states themselves rather than their values.
        item { invoke(selectedSort, selectedFilter) }
        // The card shows only while purchaseMessage is non-null; it stays until the view model
        // clears it.
        uiState.purchaseMessage?.let { message ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = ByMEPurple.copy(alpha = 0.3f)), modifier = Modifier.fillMaxWidth()) {
                    Text(message, color = TextPrimary, modifier = Modifier.padding(12.dp))
                }
            }
        }
        when {
            // Loading takes precedence over empty. With isLoading true and no tracks, only the
            // spinner shows.
            uiState.isLoading -> item {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ByMEPurple) }
            }
            // The tracks below are listed whatever this when picks, so a reload still shows the
            // tracks already held under the spinner.
            filteredTracks.isEmpty() -> item { Text("No tracks in your carrylist", color = TextSecondary) }
        }
        // Keys are trackIds, so each card keeps its place and state when sorting reorders the
        // list; LazyColumn requires each key to be unique within filteredTracks. Toggling flips
        // one id: with {"a"} expanded, toggling "a" gives {} and toggling "b" gives {"a", "b"}.
        items(filteredTracks, key = { it.trackId }) { track ->
            CarrylistTrackCard(
                track = track,
                isExpanded = track.trackId in expandedIds.value,
                onToggleExpand = {
                    expandedIds.value = if (track.trackId in expandedIds.value) expandedIds.value - track.trackId else expandedIds.value + track.trackId
                },
                onClick = { onNavigateToTrack(track.trackId) },
                onTransfer = { onShowTransferDialog(track) },
                onBuy = { onShowConfirmDialog(track) },
                isExpired = track.isExpired()
            )
        }
    }
}

/**
 * Starts the purchase and dismisses right away. purchaseTrack launches a coroutine, so onDismiss
 * runs before any outcome, and the outcome later arrives as uiState.purchaseMessage.
 */
@Composable
internal fun confirmDialogConfirm(track: Track, viewModel: CarrylistViewModel, onDismiss: () -> Unit) {
    Button(
        onClick = {
            viewModel.purchaseTrack(track)
            onDismiss()
        },
        colors = ButtonDefaults.buttonColors(containerColor = if (track.isFree) ByMEGreen else ByMEPurple)
    ) {
        // Free tracks read "Get it" on a green button; priced ones show "Buy" plus formattedPrice
        // on purple.
        Text(if (track.isFree) "Get it" else "Buy ${track.formattedPrice}")
    }
}

@Composable
internal fun confirmDialogCancel(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel", color = TextSecondary) }
}

@Composable
internal fun confirmDialogTitle(track: Track) {
    Text(if (track.isFree) "Get ${track.title}?" else "Buy ${track.title}?", color = TextPrimary)
}

@Composable
internal fun confirmDialogText(track: Track) {
    // One line: artist, type and price separated by middle dots.
    Text("${track.artistName} · ${track.formattedTypeName} · ${track.formattedPrice}", color = TextSecondary)
}

/** One track of a collection; playable once the collection is owned. */
@Composable
internal fun SubTrackRow(subTrack: Map<String, Any>, parentOwned: Boolean) {
    // The 90dp start padding indents the sub-track beneath its parent card's content.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 90.dp, end = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A missing or non-String title shows "Untitled". The artist line is left out entirely
            // when artistName is absent or not a String.
            Text(subTrack["title"] as? String ?: "Untitled", color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            (subTrack["artistName"] as? String)?.let { Text(it, color = TextMuted, style = MaterialTheme.typography.bodySmall) }
        }
        // Whether the sub-track is owned comes only from the parent, shown as a green play icon
        // when owned and a muted lock otherwise.
        Icon(
            if (parentOwned) Icons.Default.PlayArrow else Icons.Default.Lock,
            contentDescription = if (parentOwned) "Playable" else "Locked",
            tint = if (parentOwned) ByMEGreen else TextMuted,
            modifier = Modifier.size(16.dp)
        )
    }
}

@Composable
internal fun AllFilterLabel() = Text("All")

@Composable
internal fun ShowTracksFilterLabel() = Text("Show Tracks")

@Composable
internal fun ChannelFilterLabel() = Text("Channel")

@Composable
internal fun OwnedFilterLabel() = Text("Owned")

@Composable
internal fun FreeFilterLabel() = Text("Free")

/**
 * The when covers every CarrylistSort value as an expression, so a new sort value will not compile
 * until it gets a label here. The selected choice is drawn white, the others muted.
 */
@Composable
internal fun CarrylistSortLabel(sort: CarrylistSort, isSelected: Boolean) {
    Text(
        text = when (sort) {
            CarrylistSort.DATE -> "Newest"
            CarrylistSort.SHOWS -> "By Show"
            CarrylistSort.DETECTION -> "By Source"
        },
        color = if (isSelected) Color.White else TextSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}
