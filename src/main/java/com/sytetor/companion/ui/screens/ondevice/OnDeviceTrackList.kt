/*
 * Builds the on-device library as lazy list entries: a type filter chip row, a count of the
 * filtered tracks, then one expandable card per filtered track. Expansion is tracked by a single
 * shared id, so opening one card closes any other. All play actions go through playItem with the
 * same shared playback state, so the caller owns that state and the cards only change it.
 */
package com.sytetor.companion.ui.screens.ondevice

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.OnDeviceTrackList(
    filteredTracks: List<OnDeviceTrack>,
    selectedTypeFilter: MutableState<String?>,
    expandedTrackId: MutableState<String?>,
    scope: CoroutineScope,
    isPromo: MutableState<Boolean>,
    currentPlaylist: MutableState<List<Any>>,
    currentTrackIndex: MutableState<Int>,
    parentImageURL: MutableState<String?>,
    parentVideoURL: MutableState<String?>,
    onDeviceTracks: MutableState<List<OnDeviceTrack>>,
    currentMainTrackIdx: MutableState<Int>,
    showFullPlayer: MutableState<Boolean>
) {
    item {
        FilterChipRowContent(selectedTypeFilter = selectedTypeFilter)
    }

    item {
        FilterCountText(filteredTracks = filteredTracks)
    }

    // Cards are keyed by trackId, so each id must be unique within filteredTracks, because Compose
    // lazy lists reject duplicate keys.
    items(
        items = filteredTracks,
        key = { it.trackId }
    ) { track ->
        val isExpanded = expandedTrackId.value == track.trackId
        // EPs and albums count as having sub-tracks even before any are loaded
        val hasContent = track.tracks.isNotEmpty() || track.type in listOf("ep", "album")

        OnDeviceTrackCard(
            track = track,
            isExpanded = isExpanded,
            onToggleExpand = ToggleExpandedTrack(isExpanded, track, expandedTrackId),
            onPlay = {
                if (hasContent && track.tracks.isNotEmpty()) {
                    // This branch runs only when sub-tracks are loaded, so an EP or album with an
                    // empty list plays as a single item below. Playback starts at index 0 of its
                    // own tracks and passes the parent's image and video along.
                    val parentImageUrl = track.imageURL
                    val parentVideoUrl = track.videoURL
                    playItem(scope, isPromo, currentPlaylist, currentTrackIndex,
                        parentImageURL, parentVideoURL, onDeviceTracks, currentMainTrackIdx, showFullPlayer,
                        track.tracks.first(), track.tracks, 0, parentImageUrl, parentVideoUrl)
                } else {
                    // The track plays alone as a one-item playlist. The parent image and video are
                    // nulled first so no earlier parent's media stays set.
                    parentImageURL.value = null
                    parentVideoURL.value = null
                    playItem(scope, isPromo, currentPlaylist, currentTrackIndex,
                        parentImageURL, parentVideoURL, onDeviceTracks, currentMainTrackIdx, showFullPlayer,
                        track, listOf(track), 0)
                }
            },
            onPlayChild = { child, idx ->
                playItem(scope, isPromo, currentPlaylist, currentTrackIndex,
                    parentImageURL, parentVideoURL, onDeviceTracks, currentMainTrackIdx, showFullPlayer,
                    child, track.tracks, idx, track.imageURL, track.videoURL)
            }
        )
    }
}
