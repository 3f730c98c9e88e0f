package com.sytetor.companion.ui.components

import android.media.MediaPlayer

/**
 * No-op error listener (returns `true` to indicate the error has been
 * handled, preventing the default VideoView error dialog from showing).
 */
internal object ErrorIgnoringListener : MediaPlayer.OnErrorListener {
    /**
     * Returning true marks the error handled, so the view stays silent and shows no dialog.
     */
    override fun onError(player: MediaPlayer, what: Int, extra: Int) = true
}
