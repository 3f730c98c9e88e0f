package com.sytetor.companion.ui.screens.ondevice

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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.services.PlayerState
import com.sytetor.companion.services.PlayingTrack
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/** The music the user owns (USERS/{uid}/owned_keys), filtered by type and played through PlayerState. */
@Composable
fun OnDeviceScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val onDeviceTracks = remember { mutableStateOf<List<OnDeviceTrack>>(emptyList()) }
    val selectedTypeFilter = remember { mutableStateOf<String?>(null) }
    val expandedTrackId = remember { mutableStateOf<String?>(null) }
    val isPromo = remember { mutableStateOf(false) }
    val currentPlaylist = remember { mutableStateOf<List<Any>>(emptyList()) }
    val currentTrackIndex = remember { mutableStateOf(0) }
    val parentImageURL = remember { mutableStateOf<String?>(null) }
    val parentVideoURL = remember { mutableStateOf<String?>(null) }
    val currentMainTrackIdx = remember { mutableStateOf(-1) }
    val showFullPlayer = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@DisposableEffect onDispose { }
        val registration = FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("owned_keys")
            .addSnapshotListener { snapshot, _ ->
                onDeviceTracks.value = snapshot?.documents?.map(::toOnDeviceTrack) ?: return@addSnapshotListener
            }
        onDispose { registration.remove() }
    }

    val filteredTracks = selectedTypeFilter.value.let { type ->
        if (type == null) onDeviceTracks.value else onDeviceTracks.value.filter { it.type == type }
    }

    AppBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Text("On Device", color = TextPrimary, style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            }
            OnDeviceTrackList(filteredTracks, selectedTypeFilter, expandedTrackId, scope, isPromo, currentPlaylist,
                currentTrackIndex, parentImageURL, parentVideoURL, onDeviceTracks, currentMainTrackIdx, showFullPlayer)
        }
    }
}

/** An owned_keys document as an OnDeviceTrack, with a collection's tracks as SubTracks. */
internal fun toOnDeviceTrack(doc: DocumentSnapshot): OnDeviceTrack {
    val artist = doc.getString("artist_name") ?: doc.getString("artistName") ?: "Unknown"
    @Suppress("UNCHECKED_CAST")
    val tracks = (doc.get("tracks") as? List<Map<String, Any?>>).orEmpty().mapIndexed { index, sub ->
        SubTrack(
            id = (sub["id"] ?: sub["trackId"]) as? String ?: "${doc.id}-$index",
            title = sub["title"] as? String ?: "Track ${index + 1}",
            artistName = sub["artistName"] as? String ?: artist,
            audioURL = (sub["audioURL"] ?: sub["audio_url"]) as? String,
            videoURL = sub["videoURL"] as? String,
            imageURL = sub["imageURL"] as? String,
            duration = (sub["duration"] as? Number)?.toLong() ?: 0
        )
    }
    return OnDeviceTrack(
        trackId = doc.id,
        title = doc.getString("title") ?: "Untitled",
        artistName = artist,
        imageURL = doc.getString("imageURL") ?: doc.getString("cover_url"),
        videoURL = doc.getString("videoURL"),
        audioURL = doc.getString("audioURL") ?: doc.getString("audio_url"),
        type = doc.getString("type") ?: doc.getString("item_type") ?: "single",
        totalTracks = doc.getLong("totalTracks")?.toInt() ?: tracks.size.coerceAtLeast(1),
        duration = (doc.get("duration_seconds") as? Number)?.toLong() ?: 0,
        genre = doc.getString("genre") ?: "Unknown",
        owned = true,
        tracks = tracks
    )
}

/**
 * Plays item (an OnDeviceTrack or SubTrack) from playlist at index; a collection's tracks carry
 * its image and video as their parent's.
 */
internal fun playItem(
    scope: CoroutineScope,
    isPromo: MutableState<Boolean>,
    currentPlaylist: MutableState<List<Any>>,
    currentTrackIndex: MutableState<Int>,
    parentImageURL: MutableState<String?>,
    parentVideoURL: MutableState<String?>,
    onDeviceTracks: MutableState<List<OnDeviceTrack>>,
    currentMainTrackIdx: MutableState<Int>,
    showFullPlayer: MutableState<Boolean>,
    item: Any,
    playlist: List<Any>,
    index: Int,
    parentImageUrl: String? = null,
    parentVideoUrl: String? = null
) {
    parentImageURL.value = parentImageUrl
    parentVideoURL.value = parentVideoUrl
    currentPlaylist.value = playlist
    currentTrackIndex.value = index
    isPromo.value = (item as? OnDeviceTrack)?.type == "promo"
    currentMainTrackIdx.value = onDeviceTracks.value.indexOfFirst { track ->
        track == item || (item is SubTrack && item in track.tracks)
    }
    val playing = playlist.map { entry ->
        when (entry) {
            is OnDeviceTrack -> PlayingTrack(entry.trackId, entry.title, entry.artistName, entry.imageURL, entry.videoURL,
                entry.audioURL, entry.type)
            is SubTrack -> PlayingTrack(entry.id, entry.title, entry.artistName, entry.imageURL, entry.videoURL,
                entry.audioURL, "single", parentImageUrl, parentVideoUrl)
            else -> error("Cannot play $entry")
        }
    }
    PlayerState.play(playing[index], playing, index)
}

@Composable
internal fun OnDeviceTrackCard(
    track: OnDeviceTrack,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onPlay: () -> Unit,
    onPlayChild: (SubTrack, Int) -> Unit
) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = track.tracks.isNotEmpty(), onClick = onToggleExpand),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(52.dp).background(Color(0xFF2A2A3E), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    if (!track.imageURL.isNullOrEmpty()) {
                        AsyncImage(model = track.imageURL, contentDescription = track.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.Default.MusicNote, contentDescription = null, tint = ByMEPurple)
                    }
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(track.title, color = TextPrimary, fontWeight = FontWeight.Medium)
                    Text("${track.artistName} · ${track.type.uppercase()}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                if (track.tracks.isNotEmpty()) {
                    Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null, tint = TextSecondary)
                }
                IconButton(onClick = onPlay) { Icon(Icons.Default.PlayArrow, contentDescription = "Play ${track.title}", tint = ByMEPurple) }
            }
            if (isExpanded) {
                track.tracks.forEachIndexed { index, child ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPlayChild(child, index) }.padding(start = 64.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${index + 1}. ${child.title}", color = TextPrimary, modifier = Modifier.weight(1f))
                        Icon(Icons.Default.PlayArrow, contentDescription = "Play ${child.title}", tint = TextSecondary, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
