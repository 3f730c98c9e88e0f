/*
 * Shows the user's carrylist and lets them filter, sort and buy tracks from it. CarrylistScreen
 * asks the view model to load once, then derives a filtered and sorted list from the view model's
 * state and from local filter, sort and genre state. It hands that list and the shared state
 * holders to the top bar, the content, the buy dialog and the bottom sheet. Child composables
 * write into the same holders, and each write reruns the derivation. CarrylistTrackCard draws one
 * track, choosing colours, badges and action buttons from its owned, expired, free and collection
 * flags, and for collections it adds an animated list of sub-tracks.
 */
package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextMuted
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Owns all of the screen's local UI state. Track selection leaves the screen through the two
 * callbacks; buying goes through the view model inside the confirmation dialog. The state uses
 * remember, not rememberSaveable, so filter, sort and genre choices return to ALL, DATE and no
 * genre whenever this composition is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CarrylistScreen(
    viewModel: CarrylistViewModel = viewModel(),
    onNavigateToTrack: (String) -> Unit = {},
    onShowTransferDialog: (Track) -> Unit = {}
) {
    // Recomposes the screen each time the view model emits a new state, so the derived lists below
    // always work from the latest carrylist.
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the track waiting for buy confirmation. The dialog is shown only while this is
    // non-null, and every dismiss path sets it back to null.
    var showConfirmDialog by remember { mutableStateOf<Track?>(null) }
    // The MutableState object is kept next to its delegated var so the same holder can be passed
    // to children. A write from either side is seen by both and changes a key of the
    // filteredTracks remember.
    val selectedFilterState = remember { mutableStateOf(CarrylistFilter.ALL) }
    var selectedFilter by selectedFilterState
    val selectedSortState = remember { mutableStateOf(CarrylistSort.DATE) }
    var selectedSort by selectedSortState
    // Same pattern: the top bar and the sheet content get this holder, and the sheet below is
    // composed only while it holds true.
    val showFilterSheetState = remember { mutableStateOf(false) }
    var showFilterSheet by showFilterSheetState
    val selectedGenreState = remember { mutableStateOf<String?>(null) }
    var selectedGenre by selectedGenreState
    var showSortDropdown by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        viewModel.loadCarrylist()
    }

    // Keyed on the message value, so a new message cancels the pending delay and gets a full 3 s
    // before it is cleared. A null message does nothing, and a message equal to the current one
    // does not restart the timer.
    LaunchedEffect(uiState.purchaseMessage) {
        uiState.purchaseMessage?.let {
            delay(3000)
            viewModel.clearPurchaseMessage()
        }
    }

    // Recomputed only when the track list, filter, sort or genre changes. Example: with
    // SHOW_TRACKS, genre "Rock" and sort DATE, the list is cut to show tracks, then to rock
    // tracks, then put newest first.
    val filteredTracks = remember(uiState.carrylistTracks, selectedFilter, selectedSort, selectedGenre) {
        val listFiltered = when (selectedFilter) {
            CarrylistFilter.ALL -> uiState.carrylistTracks
            // A track counts as a show track if its source says "show" or it has a showName. So a
            // track with source "channel" and a showName appears under both SHOW_TRACKS and
            // CHANNEL.
            CarrylistFilter.SHOW_TRACKS -> uiState.carrylistTracks.filter {
                it.trackSource == "show" || it.showName != null
            }
            // Besides an explicit "channel" source, a track without the "show" source counts as a
            // channel track when it has a sourceUserId but no showName.
            CarrylistFilter.CHANNEL -> uiState.carrylistTracks.filter {
                it.trackSource == "channel" ||
                (it.trackSource != "show" && it.sourceUserId != null && it.showName == null)
            }
            CarrylistFilter.OWNED -> uiState.carrylistTracks.filter { it.owned }
            CarrylistFilter.NOT_OWNED -> uiState.carrylistTracks.filter { !it.owned }
            // Zero and negative prices both count as free, so FREE and PAID split every track
            // between them with no overlap.
            CarrylistFilter.FREE -> uiState.carrylistTracks.filter { it.price <= 0.0 }
            CarrylistFilter.PAID -> uiState.carrylistTracks.filter { it.price > 0.0 }
        }

        // Apply genre filter
        val genreFiltered = if (selectedGenre != null) {
            // Compared ignoring case, so a selected "Rock" also keeps tracks tagged "rock" or
            // "ROCK".
            listFiltered.filter { it.genre.equals(selectedGenre, ignoreCase = true) }
        } else {
            listFiltered
        }

        when (selectedSort) {
            // Newest first. A null addedToCarrylist is treated as 0, so those tracks fall after
            // every positive value.
            CarrylistSort.DATE -> genreFiltered.sortedByDescending { it.addedToCarrylist ?: 0 }
            // Tracks with no showName sort as "zzz", which places them after most show names in
            // a-to-z order.
            CarrylistSort.SHOWS -> genreFiltered.sortedBy { it.showName?.lowercase() ?: "zzz" }
            // The key is sourceName, or channelName when sourceName is null. Tracks with neither
            // sort as "zzz", after most names.
            CarrylistSort.DETECTION -> genreFiltered.sortedBy { (it.sourceName ?: it.channelName)?.lowercase() ?: "zzz" }
        }
    }

    // Group tracks
    val showTracks = remember(filteredTracks) { filteredTracks.filter { it.trackSource == "show" } }
    val channelTracks = remember(filteredTracks) { filteredTracks.filter { it.trackSource == "channel" } }
    val otherTracks = remember(filteredTracks) { filteredTracks.filter { it.trackSource != "show" && it.trackSource != "channel" } }

    val headerTitle = remember(showTracks) {
        showTracks.firstOrNull()?.showName ?: "At Show"
    }

    // Get unique genres from carrylist
    val availableGenres = remember(uiState.carrylistTracks) {
        // Built from the full carrylist, not the filtered list, so every genre stays selectable
        // whatever filter is active. distinct is case-sensitive: "Rock" and "rock" both appear,
        // and either choice matches both through the case-insensitive filter. Empty genres and the
        // literal "All" are dropped, and sorted uses plain string order, so uppercase initials
        // come before lowercase ones.
        uiState.carrylistTracks
            .map { it.genre }
            .distinct()
            .filter { it.isNotEmpty() && it != "All" }
            .sorted()
    }

    AppBackground {
        // The top bar gets the sheet visibility holder together with the current filter and genre
        // values. The content gets the sort and filter holders and a callback that fills
        // showConfirmDialog.
        Scaffold(
            topBar = { CarrylistTopBar(uiState, showFilterSheetState, selectedFilter, selectedGenre) },
            containerColor = Color.Transparent
        ) { paddingValues ->
            CarrylistContent(
                uiState = uiState,
                filteredTracks = filteredTracks,
                selectedSort = selectedSortState,
                selectedFilter = selectedFilterState,
                onNavigateToTrack = onNavigateToTrack,
                onShowTransferDialog = onShowTransferDialog,
                onShowConfirmDialog = { showConfirmDialog = it },
                paddingValues = paddingValues
            )
        }

        // Buy Confirmation Dialog
        showConfirmDialog?.let { track ->
            AlertDialog(
                onDismissRequest = { showConfirmDialog = null },
                confirmButton = {
                    confirmDialogConfirm(
                        track = track,
                        viewModel = viewModel,
                        onDismiss = { showConfirmDialog = null }
                    )
                },
                dismissButton = { confirmDialogCancel { showConfirmDialog = null } },
                title = { confirmDialogTitle(track) },
                text = { confirmDialogText(track) },
                containerColor = GlassColors.cardBackground
            )
        }

        // Filter Bottom Sheet
        if (showFilterSheet) {
            // Composed only while showFilterSheet is true. Dismissing the sheet sets it back to
            // false, which removes it from composition.
            ModalBottomSheet(
                onDismissRequest = { showFilterSheet = false },
                containerColor = GlassColors.cardBackground
            ) {
                // Gets all four holders. Any filter, sort or genre it writes becomes a new key for
                // filteredTracks, so the list behind the sheet updates right away.
                CarrylistSheetContent(
                    availableGenres = availableGenres,
                    selectedFilter = selectedFilterState,
                    selectedSort = selectedSortState,
                    selectedGenre = selectedGenreState,
                    showFilterSheet = showFilterSheetState
                )
            }
        }
    }
}

/**
 * Keeps no state of its own. The caller owns the expansion flag and every action, and it passes
 * isExpired separately instead of the card deriving it from the track.
 */
@Composable
fun CarrylistTrackCard(
    track: Track,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onClick: () -> Unit,
    onTransfer: () -> Unit,
    onBuy: () -> Unit,
    isExpired: Boolean
) {
    val isFree = track.isFree
    val isOwned = track.owned
    val isCollection = track.isCollection
    // A null sub-track list and an empty one are treated the same: both give false, which selects
    // the placeholder line when the card is expanded.
    val hasSubTracks = track.tracks?.isNotEmpty() == true

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Owned is checked before expired, so an owned track that is also expired gets the
                // green tint, not the red one. The border below uses the same order.
                isOwned -> ByMEGreen.copy(alpha = 0.05f)
                isExpired -> Color.Red.copy(alpha = 0.05f)
                else -> GlassColors.cardBackground
            }
        ),
        border = BorderStroke(
            1.dp,
            when {
                isOwned -> ByMEGreen.copy(alpha = 0.3f)
                isExpired -> Color.Red.copy(alpha = 0.3f)
                else -> GlassColors.cardBorder
            }
        )
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the header row toggles a collection and opens any other
                        // track's details through onClick.
                        if (isCollection) {
                            onToggleExpand()
                        } else {
                            onClick()
                        }
                    }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Thumbnail with video overlay indicator
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF2A2A3E)),
                    contentAlignment = Alignment.Center
                ) {
                    // A video takes priority over an image. Null and empty URLs both count as
                    // absent, so a track with an empty videoURL falls through to the image branch.
                    if (!track.videoURL.isNullOrEmpty()) {
                        // Video thumbnail
                        AndroidView(
                            factory = { context ->
                                VideoCardView(context).apply {
                                    // The view is set up only inside factory and no update block
                                    // is given. A later recomposition of this card with different
                                    // video fields does not reach the view that was already
                                    // created.
                                    val geo = MediaMetadataGeometry.readGeometry(track.videoGeometryJSON)
                                    // The placement flag is true exactly when geometry was read
                                    // from the JSON, and the geometry itself is stored alongside
                                    // it.
                                    geometryEnvelopePlacement = geo != null
                                    videoContentGeometry = geo
                                    setData(track.videoURL, autoplay = true, muted = true)
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                        // Small video indicator
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(2.dp)
                                .size(16.dp)
                                .background(Color.Black.copy(alpha = 0.7f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Videocam,
                                contentDescription = "Has video",
                                modifier = Modifier.size(10.dp),
                                tint = Color.White
                            )
                        }
                    } else if (!track.imageURL.isNullOrEmpty()) {
                        // Used when there is no video. The image is cropped so it fills the 56 dp
                        // clipped box.
                        AsyncImage(
                            model = track.imageURL,
                            contentDescription = track.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Placeholder shown when the track has neither a video URL nor an image
                        // URL.
                        Icon(
                            Icons.Default.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = ByMEPurple.copy(alpha = 0.5f)
                        )
                    }
                }

                // Info
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The title is dimmed to the secondary colour when the track is expired.
                    Text(
                        text = track.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        color = if (isExpired) TextSecondary else TextPrimary
                    )
                    Text(
                        text = track.artistName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextSecondary
                    )
                    // Badges are laid out side by side. The type badge is always present, and the
                    // owned and expired badges are added only when their flags are set, so a card
                    // can show both at once.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Type badge
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = when (track.type) {
                                "album" -> Color(0xFF9C27B0).copy(alpha = 0.1f)
                                "ep" -> Color(0xFFFF9800).copy(alpha = 0.1f)
                                else -> ByMEGreen.copy(alpha = 0.1f)
                            },
                            border = BorderStroke(
                                1.dp,
                                when (track.type) {
                                    "album" -> Color(0xFF9C27B0).copy(alpha = 0.3f)
                                    "ep" -> Color(0xFFFF9800).copy(alpha = 0.3f)
                                    else -> ByMEGreen.copy(alpha = 0.3f)
                                }
                            )
                        ) {
                            // The background, border, icon and text colour all branch on the raw
                            // type string. "album" is purple, "ep" is orange, and any other value,
                            // including null-like or unknown types, falls to green with a note
                            // icon.
                            Row(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Icon(
                                    imageVector = when (track.type) {
                                        "album" -> Icons.Default.Album
                                        "ep" -> Icons.Default.LibraryMusic
                                        else -> Icons.Default.MusicNote
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(10.dp),
                                    tint = when (track.type) {
                                        "album" -> Color(0xFF9C27B0)
                                        "ep" -> Color(0xFFFF9800)
                                        else -> ByMEGreen
                                    }
                                )
                                // The label comes from formattedTypeName, while the colour and
                                // icon come from the raw type, so the two can diverge if the
                                // formatted name uses a different wording.
                                Text(
                                    text = track.formattedTypeName,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = when (track.type) {
                                        "album" -> Color(0xFF9C27B0)
                                        "ep" -> Color(0xFFFF9800)
                                        else -> ByMEGreen
                                    }
                                )
                            }
                        }
                        // Owned badge
                        if (track.owned) {
                            // Shown whenever the track is owned, independent of isExpired.
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = ByMEPurple.copy(alpha = 0.1f),
                                border = BorderStroke(1.dp, ByMEPurple.copy(alpha = 0.3f))
                            ) {
                                Text(
                                    text = "OWNED",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = ByMEPurple,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1
                                )
                            }
                        }
                        // Expired badge
                        if (isExpired) {
                            // Plain red text with no surface, unlike the bordered owned badge.
                            Text(
                                text = "EXPIRED",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.Red,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    }
                    // The price colour follows isFree, the same flag that picks the buy button's
                    // colour and label.
                    Text(
                        text = track.formattedPrice,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = if (isFree) ByMEGreen else ByMEPurple,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }

                // Actions
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only collections get this button. It calls the same onToggleExpand as
                    // tapping the header row.
                    if (isCollection) {
                        IconButton(
                            onClick = onToggleExpand,
                            modifier = Modifier.size(32.dp)
                        ) {
                            if (isExpanded) {
                                Icon(
                                    Icons.Default.ExpandLess,
                                    contentDescription = "Collapse",
                                    tint = TextSecondary,
                                    modifier = Modifier.size(20.dp)
                                )
                            } else {
                                Icon(
                                    Icons.Default.ExpandMore,
                                    contentDescription = "Expand",
                                    tint = ByMEPurple,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }

                    // The two action conditions exclude each other. Not owned and not expired
                    // shows the buy button, owned and not expired shows the transfer icon, and an
                    // expired track shows neither.
                    if (!track.owned && !isExpired) {
                        Button(
                            onClick = onBuy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isFree) ByMEGreen else ByMEPurple
                            ),
                            modifier = Modifier.height(32.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                        ) {
                            // Both labels call onBuy; only the text and colour change with isFree.
                            Text(
                                text = if (isFree) "FREE" else "BUY",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Transfer button for owned tracks
                    if (track.owned && !isExpired) {
                        // Calls onTransfer, although its icon is a chart and its description reads
                        // "Details".
                        IconButton(
                            onClick = onTransfer,
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ShowChart,
                                contentDescription = "Details",
                                tint = TextMuted,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }

            // Sub-tracks for collections (accordions)
            AnimatedVisibility(
                visible = isExpanded && isCollection,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // The body shows only when the card is expanded and the track is a collection. A
                // collection with no sub-tracks shows a placeholder line instead of staying blank.
                // The column lays the sub-track rows out one under another.
                Column {
                    if (hasSubTracks) {
                        // Each sub-track row gets the parent's owned flag rather than a value of
                        // its own.
                        track.tracks?.forEach { subTrack ->
                            SubTrackRow(
                                subTrack = subTrack,
                                parentOwned = track.owned
                            )
                        }
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 90.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The placeholder wording depends on ownership: unowned collections
                            // ask for a purchase, and owned ones report that the details are
                            // unavailable.
                            Text(
                                if (!track.owned) "Purchase to see detailed tracks" else "Track details unavailable",
                                style = MaterialTheme.typography.bodySmall,
                                color = TextMuted
                            )
                        }
                    }
                }
            }
        }
    }
}
