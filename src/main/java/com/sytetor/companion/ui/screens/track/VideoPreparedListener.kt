package com.sytetor.companion.ui.screens.track

// Plays the track video muted and on a loop once it is ready.
internal class VideoPreparedListener(private val videoView: android.widget.VideoView) : android.media.MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: android.media.MediaPlayer) {
        mp.isLooping = true
        // Zero volume on both channels mutes the video, which loops.
        mp.setVolume(0f, 0f)
        // Playback starts only once the source is prepared.
        videoView.start()
    }
}
