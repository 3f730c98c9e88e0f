/*
 * Once the player is prepared, this listener sets it to loop silently and starts it right away.
 */
package com.sytetor.companion.ui.components

import android.media.MediaPlayer

/**
 * Same logic as [LoopingMutedPreparedListener], used by
 * [ParentVideoViewFactory].
 */
internal object ParentLoopingMutedPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.isLooping = true
        mp.setVolume(0f, 0f)
        // Playback starts only after looping and zero volume are set, so no audible first pass
        // plays.
        mp.start()
    }
}
