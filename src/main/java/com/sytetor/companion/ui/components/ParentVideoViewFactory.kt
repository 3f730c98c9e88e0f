/*
 * Builds a VideoView that fills its FrameLayout parent, points it at the given URL and hands
 * readiness and failures to the two Parent listeners, so the clip loops muted.
 */
package com.sytetor.companion.ui.components

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * [AndroidView] factory of [MiniPlayerBar] for the collection's (parent's) video; same behaviour
 * as [VideoViewFactory].
 */
internal class ParentVideoViewFactory(
    private val videoUrl: String
) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView {
        return VideoView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setVideoURI(Uri.parse(videoUrl))
            setOnPreparedListener(ParentLoopingMutedPreparedListener)
            // Because this listener returns true, the VideoView shows no error dialog.
            setOnErrorListener(ParentErrorIgnoringListener)
        }
    }
}
