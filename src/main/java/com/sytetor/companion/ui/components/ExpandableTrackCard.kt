/*
 * Draws one Track as a card. A header row holds the artwork, title, artist, a type badge and the
 * price; a row of buy and wishlist buttons follows, and collections get an animated section below.
 * The expanded flag lives in remembered state keyed on trackId and is read through readExpanded. A
 * click on the header toggles it, but only for collections, and the chevron's rotation animates
 * from it. Inner pieces come from ExpandableTrackCard helper factories that return handlers or
 * composable lambdas, which the card calls in place. When no callback is passed, each callback
 * defaults to an object that ignores the track.
 */
package com.sytetor.companion.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.textPrimary
import com.sytetor.companion.ui.theme.textSecondary

/** A track with buy and wishlist buttons; a collection expands to its track listing. */
@Composable
fun ExpandableTrackCard(
    track: Track,
    modifier: Modifier = Modifier,
    onPurchase: (Track) -> Unit = ExpandableTrackCardNoPurchase,
    onAddToWishlist: (Track) -> Unit = ExpandableTrackCardNoAddToWishlist
) {
    // Keyed on trackId, so a card reused for a different track starts collapsed.
    val expanded = remember(track.trackId) { mutableStateOf(false) }
    // Animates toward 180 degrees when expanded and back to 0 when collapsed; the label names the
    // animation for tooling.
    val rotation = animateFloatAsState(if (readExpanded(expanded)) 180f else 0f, label = "chevron")
    // Example: type "ep" gives orange. Any value not listed, including types other than album, ep
    // and mix, falls back to ByMEGreen.
    val badgeColor = when (track.type) {
        "album" -> Color(0xFF9C27B0)
        "ep" -> Color(0xFFFF9800)
        "mix" -> Color(0xFF2196F3)
        else -> ByMEGreen
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = track.isCollection, onClick = ExpandableTrackCardToggle(expanded)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A2A3E)),
                    contentAlignment = Alignment.Center
                ) {
                    if (!track.imageURL.isNullOrEmpty()) {
                        AsyncImage(model = track.imageURL, contentDescription = track.title, contentScale = ContentScale.Crop, modifier = Modifier.size(56.dp))
                    } else {
                        Icon(Icons.Default.MusicNote, contentDescription = null, tint = ByMEPurple)
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(track.title, color = textPrimary, fontWeight = FontWeight.Medium)
                    Text(track.artistName, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Surface(shape = RoundedCornerShape(4.dp), color = badgeColor.copy(alpha = 0.15f)) {
                            // The factory returns a composable lambda, which the trailing () draws
                            // inside the Surface.
                            ExpandableTrackCardBadge(track, badgeColor)()
                        }
                        // Only a price of exactly 0.0 is shown green; the buy button below uses
                        // the same test.
                        Text(track.formattedPrice, color = if (track.price == 0.0) ByMEGreen else ByMEPurple, fontWeight = FontWeight.Bold)
                    }
                }
                if (track.isCollection) {
                    // The chevron receives the rotation state, so it turns as the flag animates.
                    ExpandableTrackCardChevron(rotation)()
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = ExpandableTrackCardPurchase(onPurchase, track),
                    colors = ButtonDefaults.buttonColors(containerColor = if (track.price == 0.0) ByMEGreen else ByMEPurple),
                    modifier = Modifier.weight(1f)
                ) {
                    // Calls invoke on the object the factory returns for this track, drawing the
                    // button's label.
                    with(ExpandableTrackCardButtonContent(track)) { invoke() }
                }
                OutlinedButton(onClick = ExpandableTrackCardAddToWishlist(onAddToWishlist, track), modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.FavoriteBorder, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(" Wishlist", color = textPrimary)
                }
            }
            // Requires isCollection as well as the flag, so a single track never shows the section
            // whatever the flag holds.
            AnimatedVisibility(visible = readExpanded(expanded) && track.isCollection) {
                // Passes the AnimatedVisibilityScope on to the content the factory builds for the
                // track.
                ExpandableTrackCardAnimatedContent(track)(this)
            }
        }
    }
}

/**
 * Plain accessors over a state's value; the card reads its expanded flag through readExpanded.
 */
internal fun readRotation(state: State<Float>) = state.value
internal fun readExpanded(state: MutableState<Boolean>) = state.value
internal fun writeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
