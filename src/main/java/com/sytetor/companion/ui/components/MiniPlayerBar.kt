/*
 * Both player views read the shared PlayerState flows and render nothing while no track is
 * current. Each derives a progress fraction from the duration and position, and starts the
 * position poller. The bar opens the full-screen view on click. The full-screen dialog closes
 * through hideFullscreen, from a dismiss request or from its close button. Artwork prefers video
 * over image and the track's own media over its collection's. While playing, the poller writes the
 * MediaPlayer position back into PlayerState every 500 ms, and that position feeds the progress
 * bars.
 */
package com.sytetor.companion.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.sytetor.companion.services.PlayerState
import com.sytetor.companion.services.PlayingTrack
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.DarkSurface
import kotlinx.coroutines.delay

/** The bar above the bottom navigation for the track PlayerState is playing. */
@Composable
fun MiniPlayerBar() {
    // Returns before anything is drawn or polled when no track is current; the flows below are
    // collected only while a track exists.
    val track = PlayerState.currentTrack.collectAsState().value ?: return
    val isPlaying = PlayerState.isPlaying.collectAsState()
    // Computed from the total duration and current position states.
    val progress = PlaybackProgressFraction(PlayerState.totalDuration.collectAsState(), PlayerState.currentPosition.collectAsState())
    // Placed after the null check, so polling runs only while a track is shown.
    TrackPositionUpdates(isPlaying)

    Column(modifier = Modifier.fillMaxWidth().background(DarkSurface)) {
        // A 2 dp progress strip across the top of the bar.
        LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth().height(2.dp), color = ByMEPurple)
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = ShowFullscreenAction).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clips the artwork, video included, to 6 dp rounded corners on a black ground.
            Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black)) {
                TrackArtwork(track)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(track.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Text(track.artistName, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1)
            }
            PlayerControls(isPlaying)
        }
    }
}

/** Full-screen player, shown while PlayerState.showFullscreenPlayer is true. */
@Composable
fun FullscreenPlayer() {
    val track = PlayerState.currentTrack.collectAsState().value ?: return
    val isPlaying = PlayerState.isPlaying.collectAsState()
    val progress = PlaybackProgressFraction(PlayerState.totalDuration.collectAsState(), PlayerState.currentPosition.collectAsState())
    TrackPositionUpdates(isPlaying)

    // usePlatformDefaultWidth = false lets the dialog's fillMaxSize take the whole screen width.
    Dialog(onDismissRequest = { PlayerState.hideFullscreen() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = { PlayerState.hideFullscreen() }) { Icon(Icons.Default.Close, "Close player", tint = Color.White) }
            }
            // aspectRatio(1f) makes the artwork a square as wide as the column.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(DarkSurface)) {
                TrackArtwork(track)
            }
            Text(track.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            Text(track.artistName, color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth(), color = ByMEPurple)
            // PlayerControls emits bare buttons, so this Row lays them out side by side; in the
            // bar, the outer Row does this.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                PlayerControls(isPlaying)
            }
        }
    }
}

/** Previous, play/pause and next. */
@Composable
private fun PlayerControls(isPlaying: State<Boolean>) {
    // Emits three IconButtons straight into the caller's layout, with no container of its own.
    IconButton(onClick = SkipToPreviousAction) { Icon(Icons.Default.SkipPrevious, "Previous", tint = Color.White) }
    // PlayPauseIcon returns a composable lambda for the current playing state, drawn here by the
    // trailing ().
    IconButton(onClick = TogglePlayPauseAction) { PlayPauseIcon(isPlaying)() }
    IconButton(onClick = PlayNextAction) { Icon(Icons.Default.SkipNext, "Next", tint = Color.White) }
}

/** The track's own video, else its collection's video, else its image (or its collection's). */
@Composable
private fun TrackArtwork(track: PlayingTrack) {
    // Locals let the isNullOrEmpty checks smart-cast each URL to non-null for the factory calls.
    val video = track.videoURL
    val parentVideo = track.parentVideoURL
    when {
        !video.isNullOrEmpty() ->
            AndroidView(factory = remember(video) { VideoViewFactory(video) }, modifier = Modifier.fillMaxSize())
        !parentVideo.isNullOrEmpty() ->
            AndroidView(factory = remember(parentVideo) { ParentVideoViewFactory(parentVideo) }, modifier = Modifier.fillMaxSize())
        // The track's own image is used whenever it is non-null; the collection's image is used
        // only when the track's is null.
        !(track.imageURL ?: track.parentImageURL).isNullOrEmpty() ->
            AsyncImage(model = track.imageURL ?: track.parentImageURL, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else ->
            Icon(Icons.Default.MusicNote, null, tint = ByMEPurple, modifier = Modifier.fillMaxSize().padding(8.dp))
    }
}

/** While playing, publishes the player's position twice a second. */
@Composable
private fun TrackPositionUpdates(isPlaying: State<Boolean>) {
    // Keyed on isPlaying.value. When it turns false, the running loop is cancelled and the
    // relaunched one exits at once; when it turns true, a fresh loop starts.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            // A null player skips only this tick, and the loop keeps going. The player's Int
            // millisecond position is widened to Long.
            PlayerState.getMediaPlayer()?.let { PlayerState.updatePosition(it.currentPosition.toLong()) }
            // 500 ms gives two updates a second, and delay is also where cancellation stops the
            // loop.
            delay(500)
        }
    }
}
