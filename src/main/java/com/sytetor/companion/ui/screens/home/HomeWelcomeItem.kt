/*
 * Renders one lazy-list item: a welcome card built from the user's profile and ID, then a row of
 * three stat cards showing on-device, carrylist and wishlist counts. All data comes from
 * MutableState holders passed into the constructor, read through helper functions, so the item
 * recomposes when those holders change. Each stat card gets its own click handler built from the
 * shared NavController.
 */
package com.sytetor.companion.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.sytetor.companion.data.models.UserProfile
import com.sytetor.companion.ui.components.GlassmorphismWelcomeCard
import com.sytetor.companion.ui.theme.ByMECyan
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.utils.IdGenerator

/** Builds the welcome summary card and stats row using loaded profile state. */
internal class HomeWelcomeItem(
    private val userProfile: MutableState<UserProfile?>,
    private val userBymeId: MutableState<String?>,
    private val onDeviceCount: MutableState<Int>,
    private val navController: NavController,
    private val carrylistCount: MutableState<Int>,
    private val wishlistCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null profile or a null sellerName both fall back to the placeholder text, so the card
        // always has a name to show.
        val sellerName = readUserProfile(userProfile)?.sellerName ?: "Loading..."
        // The hero image prefers layer2ImageURL and falls back to profileImageURL, so it is null
        // only when the profile is missing or both URLs are null.
        GlassmorphismWelcomeCard(
            sellerName = sellerName,
            modifier = Modifier.padding(top = 40.dp),
            heroImageUrl = readUserProfile(userProfile)?.layer2ImageURL ?: readUserProfile(userProfile)?.profileImageURL,
            bymeId = IdGenerator.formatForDisplay(readUserBymeId(userBymeId))
        )

        // A transparent Surface adds only the 16dp padding and a container, letting the stats row
        // sit over whatever background is behind the list.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            color = Color.Transparent
        ) {
            Column {
                // SpaceEvenly gives the three cards equal gaps across the full width, and Top
                // alignment keeps their tops level if their heights differ.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Counts are plain Ints turned into strings, so zero shows as "0" rather than
                    // hiding the card.
                    StatCard("On Device", readOnDeviceCount(onDeviceCount).toString(), Icons.Default.MusicNote, ByMECyan, onDeviceClick(navController))
                    StatCard("Carrylist", readCarrylistCount(carrylistCount).toString(), Icons.Default.LibraryMusic, ByMEPurple, carrylistClick(navController))
                    // Unlike the other two cards, the wishlist accent uses a literal ARGB color
                    // instead of a theme constant.
                    StatCard("Wishlist", readWishlistCount(wishlistCount).toString(), Icons.Default.Favorite, Color(0xFFFF6B6B), wishlistClick(navController))
                }
            }
        }
    }
}
