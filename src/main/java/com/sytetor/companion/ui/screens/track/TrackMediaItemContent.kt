/*
 * Draws a square, round-cornered black tile for a track inside a lazy list item. If the track has
 * a video URL, the tile shows a VideoView, and otherwise a cropped image loaded by Coil. The
 * VideoView comes from TrackVideoViewFactory, which reads the same state object when it creates
 * the view. The tile content is read again from that state each time it recomposes.
 */
package com.sytetor.companion.ui.screens.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class TrackMediaItemContent(private val trackState: androidx.compose.runtime.MutableState<com.sytetor.companion.data.models.Track?>) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                .background(androidx.compose.ui.graphics.Color.Black),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // The state must already hold a track before this composes, because a null value
            // throws a NullPointerException here.
            val track = trackState.value!!

            // Both null and empty video URLs fall back to the image branch.
            if (!track.videoURL.isNullOrEmpty()) {
                // The factory is remembered per state object, and AndroidView builds the VideoView
                // once per video URL, so a track with another video gets a new view.
                androidx.compose.runtime.key(track.videoURL) {
                    androidx.compose.ui.viewinterop.AndroidView(
                        factory = androidx.compose.runtime.remember(trackState) { TrackVideoViewFactory(trackState) },
                        modifier = androidx.compose.ui.Modifier.fillMaxSize()
                    )
                }
            } else {
                // A null imageURL is passed to Coil as an empty-string model rather than as null.
                coil.compose.AsyncImage(
                    model = track.imageURL ?: "",
                    contentDescription = track.title,
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            }
        }
    }
}
