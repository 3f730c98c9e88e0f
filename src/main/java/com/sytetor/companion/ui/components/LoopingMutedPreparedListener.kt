package com.sytetor.companion.ui.components

import android.media.MediaPlayer

/**
 * [MediaPlayer.OnPreparedListener] used by [VideoViewFactory]: loops the
 * video with the sound muted and starts playback.
 */
internal object LoopingMutedPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // Mute before start so no sound is heard even for the first frames.
        mp.isLooping = true
        mp.setVolume(0f, 0f)
        // Started here because playback can only begin once the player is prepared.
        mp.start()
    }
}
