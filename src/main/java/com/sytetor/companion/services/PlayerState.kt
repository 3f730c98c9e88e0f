/*
 * Keeps one app-wide audio player and exposes its track, playlist, index, position, duration and
 * fullscreen flag as read-only state flows that screens observe. play() releases any earlier
 * MediaPlayer, resets the state and prepares the new source asynchronously. The prepared callback
 * starts playback and records the duration. Completion calls playNext(), so a playlist advances on
 * its own until its last track. Position is never read from the player here; it changes only
 * through seekTo(), updatePosition() and the resets, so playPrevious() and canGoPrevious() depend
 * on callers pushing it.
 */
package com.sytetor.companion.services

import android.media.MediaPlayer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state for player across screens
 */
object PlayerState {
    private val _currentTrack = MutableStateFlow<PlayingTrack?>(null)
    val currentTrack: StateFlow<PlayingTrack?> = _currentTrack.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _totalDuration = MutableStateFlow(0L)
    val totalDuration: StateFlow<Long> = _totalDuration.asStateFlow()

    private val _playlist = MutableStateFlow<List<PlayingTrack>>(emptyList())
    val playlist: StateFlow<List<PlayingTrack>> = _playlist.asStateFlow()

    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    // Fullscreen player state
    private val _showFullscreenPlayer = MutableStateFlow(false)
    val showFullscreenPlayer: StateFlow<Boolean> = _showFullscreenPlayer.asStateFlow()

    /**
     * Holds at most one player; play() and stop() release the current one before dropping the
     * reference.
     */
    private var mediaPlayer: MediaPlayer? = null
    // Set once the current player has finished preparing; start() is only valid from then on.
    private var isPrepared = false

    fun play(track: PlayingTrack, playlist: List<PlayingTrack> = listOf(track), index: Int = 0) {
        // Release previous player
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false

        // Set track info; position and duration start over for the new track
        _currentTrack.value = track
        _playlist.value = playlist
        _currentIndex.value = index
        _currentPosition.value = 0
        _totalDuration.value = 0

        // Initialize MediaPlayer
        if (!track.audioURL.isNullOrEmpty()) {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(track.audioURL)
                prepareAsync()
                // Only this callback sets isPrepared, so play/pause taps are ignored until
                // preparation finishes.
                setOnPreparedListener { mp ->
                    isPrepared = true
                    mp.start()
                    _totalDuration.value = mp.duration.toLong()
                    _isPlaying.value = true
                }
                setOnCompletionListener {
                    playNext()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e("PlayerState", "MediaPlayer error: what=$what, extra=$extra")
                    // Returning true marks the error handled, so the completion listener is not
                    // called and playback does not advance; nothing plays any more.
                    _isPlaying.value = false
                    true
                }
            }
        } else {
            Log.e("PlayerState", "No audio URL for: ${track.title}")
        }
    }

    /**
     * Does nothing until a player exists and has finished preparing.
     */
    fun togglePlayPause() {
        mediaPlayer?.takeIf { isPrepared }?.let { player ->
            if (player.isPlaying) {
                player.pause()
                _isPlaying.value = false
            } else {
                player.start()
                _isPlaying.value = true
            }
        }
    }

    fun playNext() {
        val tracks = _playlist.value
        val nextIndex = _currentIndex.value + 1
        // With 3 tracks at index 2, nextIndex is 3, which is not below 3, so the playing flag is
        // cleared instead.
        if (nextIndex < tracks.size) {
            val nextTrack = tracks[nextIndex]
            play(nextTrack, tracks, nextIndex)
        } else {
            // End of playlist
            _isPlaying.value = false
        }
    }

    fun playPrevious() {
        val tracks = _playlist.value
        // If more than 3 seconds in, restart current track
        if (_currentPosition.value > 3000) {
            mediaPlayer?.seekTo(0)
            _currentPosition.value = 0
            return
        }
        
        val prevIndex = _currentIndex.value - 1
        if (prevIndex >= 0) {
            val prevTrack = tracks[prevIndex]
            play(prevTrack, tracks, prevIndex)
        }
    }

    fun seekTo(position: Long) {
        // The position flow is updated even when no player exists.
        mediaPlayer?.seekTo(position.toInt())
        _currentPosition.value = position
    }

    fun updatePosition(position: Long) {
        _currentPosition.value = position
    }

    fun showFullscreen() {
        _showFullscreenPlayer.value = true
    }

    fun hideFullscreen() {
        _showFullscreenPlayer.value = false
    }

    /**
     * Playlist and index are left as they are, so canGoNext and canGoPrevious still reflect the
     * last playlist.
     */
    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
        _currentTrack.value = null
        _isPlaying.value = false
        _currentPosition.value = 0
        _totalDuration.value = 0
        _showFullscreenPlayer.value = false
    }

    fun getMediaPlayer(): MediaPlayer? = mediaPlayer

    /**
     * For an empty playlist, size - 1 is -1, so index 0 gives false.
     */
    fun canGoNext(): Boolean = _currentIndex.value < _playlist.value.size - 1

    /**
     * Mirrors playPrevious: past 3000 ms a restart is always possible, even on the first track.
     */
    fun canGoPrevious(): Boolean = _currentIndex.value > 0 || _currentPosition.value > 3000
}
