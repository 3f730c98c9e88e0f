/*
 * Builds a full-size VideoView for the current track's video path and attaches a listener that
 * starts playback once the video is prepared.
 */
package com.sytetor.companion.ui.screens.track

internal class TrackVideoViewFactory(private val trackState: androidx.compose.runtime.MutableState<com.sytetor.companion.data.models.Track?>) : (android.content.Context) -> android.widget.VideoView {
    override fun invoke(ctx: android.content.Context): android.widget.VideoView {
        val videoView = android.widget.VideoView(ctx)
        videoView.layoutParams = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The track is read only when the view is created, so later changes to the state don't
        // reach a view that already exists.
        val track = trackState.value!!
        videoView.setVideoPath(track.videoURL)
        videoView.setOnPreparedListener(VideoPreparedListener(videoView))
        return videoView
    }
}
