package com.sytetor.companion.ui.components

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * [AndroidView] factory used by [MiniPlayerBar] for the looping, muted video.
 *
 * Captures [videoUrl] and builds a full-size [VideoView] playing it.
 */
internal class VideoViewFactory(
    private val videoUrl: String
) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView {
        return VideoView(context).apply {
            // Full size in both directions, so the video fills whatever box the caller sizes.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Parsed per view creation; a malformed URL surfaces through the error listener, not
            // here.
            setVideoURI(Uri.parse(videoUrl))
            setOnPreparedListener(LoopingMutedPreparedListener)
            setOnErrorListener(ErrorIgnoringListener)
        }
    }
}
