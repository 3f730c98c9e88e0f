/*
 * Renders the expanded body of a track card: a faint divider, a small gap, then one row per entry
 * in the track's listing. The class holds the `Track` and is called like a function through
 * `invoke`, taking an animated visibility scope. Each row shows a two-digit number, a title and,
 * only when it differs from the card's artist, the entry's own artist.
 */
package com.sytetor.companion.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.textPrimary
import com.sytetor.companion.ui.theme.textSecondary

/**
 * Animated expanded content for [ExpandableTrackCard].
 * 
 * Contains the expandable section with a divider followed by
 * the track listing.
 */
internal class ExpandableTrackCardAnimatedContent(
    private val track: Track
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Top padding separates this section from the card content above it.
        Column(
            modifier = Modifier.padding(top = 12.dp)
        ) {
            Divider(
                color = textSecondary.copy(alpha = 0.2f)
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Show track listing from the 'tracks' array
            val listing = track.tracks
            
            // A null listing still draws the divider and spacer, but no rows.
            if (listing != null) {
                listing.forEachIndexed { index, trackInfo ->
                    val trackTitle = trackInfo["title"] as? String ?: "Track ${index + 1}"
                    // Falling back to the card's artist makes the comparison below false, so
                    // entries without their own artist show no artist line.
                    val trackArtist = trackInfo["artistName"] as? String ?: track.artistName
                    
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    ) {
                        // Track number
                        Text(
                            text = String.format("%02d", index + 1),
                            color = textSecondary.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            modifier = Modifier.width(24.dp)
                        )
                        
                        // Weight lets the title column take all row width left after the fixed
                        // 24dp number column.
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            // Track title
                            Text(
                                text = trackTitle,
                                color = textPrimary,
                                fontSize = 13.sp
                            )
                            // Artist if different from main artist
                            if (trackArtist != track.artistName) {
                                Text(
                                    text = trackArtist,
                                    color = textSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }
                }
            }
            
        }
    }
}
