/*
 * UI tests of the running app and the shared PlayerState. They check which screen the app starts
 * on with and without a user, bottom-bar tab switching, and the mini player's buttons and
 * fullscreen toggle. They also cover the player's behaviour when a track ends, when play is tapped
 * while the next track prepares, when going back, and when a load fails. Each track URL gets a
 * duration and a preparation delay through ShadowMediaPlayer.addMediaInfo before anything plays.
 */
package com.sytetor.companion

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sytetor.companion.services.PlayerState
import com.sytetor.companion.services.PlayingTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class AppStartTest : AppTest() {
    @Test
    fun signedOutStartsOnLogin() {
        harness.launch()
        // The harness signs out when created, so with no account the app starts on the screen
        // showing Welcome and Sign In.
        compose.onNodeWithText("Welcome").assertExists()
        compose.onNodeWithText("Sign In").assertExists()
    }

    @Test
    fun signedInStartsOnHomeAndTheBottomBarOpensATab() {
        harness.signUp()
        harness.launch()
        compose.onNodeWithText("Start Scanning").assertExists()
        compose.onNodeWithText("Shows").performClick()
        compose.onNodeWithText("Live Now").assertExists()
        compose.onNodeWithText("About").performClick()
        compose.onNodeWithText("Sign Out").assertExists()
    }

    @Test
    fun theMiniPlayerShowsTheTrackAndItsButtonsMoveThePlayer() {
        harness.signUp()
        harness.launch()
        val playlist = listOf("One", "Two", "Three").map { PlayingTrack(id = it, title = "Song $it", artistName = "Band", audioURL = "https://media.example/$it.mp3") }
        // Each URL gets a 180-second duration and no preparation delay.
        playlist.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.audioURL), ShadowMediaPlayer.MediaInfo(180_000, 0)) }
        // Playback starts at index 1, so Next should reach 2 and Previous return to 1.
        PlayerState.play(playlist[1], playlist, 1)
        harness.idle()
        compose.onNodeWithText("Song Two").assertExists()
        assertTrue(PlayerState.isPlaying.value)

        compose.onNodeWithContentDescription("Pause").performClick()
        assertFalse(PlayerState.isPlaying.value)
        compose.onNodeWithContentDescription("Next").performClick()
        assertEquals(2, PlayerState.currentIndex.value)
        compose.onNodeWithText("Song Three").assertExists()
        compose.onNodeWithContentDescription("Previous").performClick()
        assertEquals(1, PlayerState.currentIndex.value)

        compose.onNodeWithText("Song Two").performClick()
        assertTrue(PlayerState.showFullscreenPlayer.value)
        compose.onNodeWithContentDescription("Close player").performClick()
        assertFalse(PlayerState.showFullscreenPlayer.value)
        // After the fullscreen player closes, only one node reads Song Two: the mini player's.
        compose.onAllNodesWithText("Song Two").assertCountEquals(1)
    }

    @Test
    fun aTrackThatFollowsStartsAtZeroPlaysOncePreparedAndAFailedLoadStopsPlaying() {
        val playlist = listOf("One", "Two", "Three").map { PlayingTrack(id = it, title = "Song $it", artistName = "Band", audioURL = "https://media.example/$it.mp3") }
        // Here preparation takes 500 ms, so idling the looper for one second lets a track prepare
        // and start.
        playlist.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.audioURL), ShadowMediaPlayer.MediaInfo(180_000, 500)) }
        fun player() = shadowOf(PlayerState.getMediaPlayer())
        PlayerState.play(playlist[0], playlist, 0)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The position is set to 5 s so the next assert can show it reset to 0 for the following
        // track.
        PlayerState.updatePosition(5_000)

        // Track one ends and track two follows; a tap while it prepares does not break it.
        player().invokeCompletionListener()
        assertEquals(0L, PlayerState.currentPosition.value)
        // EMULATE makes the shadow react to calls in the wrong state as a real MediaPlayer does.
        // The log check below then shows that the tap during preparation caused no error.
        player().invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        PlayerState.togglePlayPause()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(PlayerState.getMediaPlayer()!!.isPlaying)
        assertTrue(ShadowLog.getLogsForTag("PlayerState").none { it.msg.startsWith("MediaPlayer error") })
        // Previous right away goes back to track one rather than restarting track two.
        PlayerState.playPrevious()
        assertEquals(0, PlayerState.currentIndex.value)

        PlayerState.playNext()
        // After moving to the next track, an error from the player must leave isPlaying false.
        player().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertFalse(PlayerState.isPlaying.value)
    }
}
