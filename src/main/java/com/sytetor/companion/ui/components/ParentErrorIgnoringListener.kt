package com.sytetor.companion.ui.components

import android.media.MediaPlayer

/**
 * Same logic as [ErrorIgnoringListener], used by [ParentVideoViewFactory].
 */
internal object ParentErrorIgnoringListener : MediaPlayer.OnErrorListener {
    /**
     * True suppresses the default error dialog, leaving a failed video blank.
     */
    override fun onError(player: MediaPlayer, what: Int, extra: Int) = true
}
