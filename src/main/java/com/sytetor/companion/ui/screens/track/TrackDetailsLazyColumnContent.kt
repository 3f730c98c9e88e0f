/*
 * Builds the lazy-list rows of a track details screen: four fixed rows for title, type and genre,
 * price and sources, then, for a collection that has tracks, a card with a clickable header and a
 * collapsible track list. The caller owns both `MutableState` holders and passes them through to
 * every helper, so all rows read the same track and expansion flag.
 */
package com.sytetor.companion.ui.screens.track

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.byMEPurple
import com.sytetor.companion.ui.theme.darkSurfaceVariant
import com.sytetor.companion.ui.theme.textPrimary

/**
 * Requires `track.value` to be non-null when this runs, because the collection check dereferences
 * it with `!!` and would throw a NullPointerException otherwise.
 */
fun LazyListScope.trackDetailsItems(
    track: MutableState<Track?>,
    isExpanded: MutableState<Boolean>,
) {
    item {
        trackDetailsTitle(track = track)
    }

    item {
        trackDetailsTypeAndGenre(track = track)
    }

    item {
        trackDetailsPrice(track = track)
    }

    item {
        trackDetailsSources(track = track)
    }

    // Collection tracks list (only for collections with tracks)
    if (track.value!!.isCollection && !track.value!!.tracks.isNullOrEmpty()) {
        // Only added when the collection check passes at list-building time: a collection whose
        // `tracks` is null or an empty list gets no card at all.
        item {
            // Outer Card
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = darkSurfaceVariant),
            ) {
                // Stacks the header row above the expandable content so that both sit on the same
                // card background.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Header with entire row clickable
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { trackDetailsToggle(isExpanded = isExpanded) }
                                .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count comes from `totalTracks`, not from the size of `tracks`.
                        Text(
                            text = "Tracks (${track.value!!.totalTracks})",
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Both the icon and its description follow `isExpanded.value`: true shows
                        // ExpandLess with "Collapse", false shows ExpandMore with "Expand".
                        Icon(
                            imageVector = if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = if (isExpanded.value) "Collapse" else "Expand",
                            tint = byMEPurple,
                        )
                    }

                    // Expandable content inside the same Card
                    AnimatedVisibility(visible = isExpanded.value) {
                        // The header click hands `isExpanded` to `trackDetailsToggle`, and this
                        // block reads that same state to animate the track list in or out.
                        trackDetailsExpandedContent(track = track)
                    }
                }
            }
        }
    }
}
