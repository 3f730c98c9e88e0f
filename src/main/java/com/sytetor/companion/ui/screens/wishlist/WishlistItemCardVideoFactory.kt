/*
 * Builds a VideoView for a track's video URL that fills its parent on both axes and, once
 * prepared, plays the clip muted and on loop.
 */
package com.sytetor.companion.ui.screens.wishlist

import android.widget.VideoView
import com.sytetor.companion.data.models.Track

internal class WishlistItemCardVideoFactory(
    private val track: Track
) : (android.content.Context) -> VideoView {
    override fun invoke(ctx: android.content.Context): VideoView {
        return VideoView(ctx).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            setVideoPath(track.videoURL)
            // Muted, looping preview that starts as soon as it is ready
            setOnPreparedListener { mp ->
                mp.isLooping = true
                mp.setVolume(0f, 0f)
                // This start() is the VideoView's own, so playback waits for the prepared callback
                // instead of starting before the source loads.
                start()
            }
        }
    }
}
