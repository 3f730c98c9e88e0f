/*
 * Shows a full-screen dialog that pages through detected users, with live-show users sorted first.
 * For the selected user it loads a Firestore profile, merges an optional shop profile over it, and
 * maps the carrylist subcollection to Track objects. The selected index, loading flag, profile map
 * and carrylist live in remembered state and are passed to CarrylistSyncItemContent for display.
 * TrackPreviewItem and SignalStrengthIndicator are small row widgets. copyCarrylistToUser writes
 * one detection-history entry and copies the source user's carrylist into the target user's
 * carrylist in a single batch, holding back free items by the haversine distance to the source's
 * show.
 */
package com.sytetor.companion.ui.components

import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.DarkSurface
import com.sytetor.companion.ui.theme.green
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Dialog showing detected nearby BYME users with their info and carrylist.
 */
@Composable
fun NearbyUsersDialog(
    detectedUsers: List<DetectedUser>,
    onDismiss: () -> Unit,
    navController: NavController,
    currentUserId: String,
    userLatitude: Double? = null,
    userLongitude: Double? = null
) {
    // Indexes sortedUsers, not detectedUsers. Page dots and arrows change it, and each change
    // restarts the loading effect below.
    var selectedUserIndex by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    // These two hold the result of the latest load. They are handed unchanged to
    // CarrylistSyncItemContent, which renders them.
    var userCarrylist by remember { mutableStateOf<List<Track>>(emptyList()) }
    var userProfile by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }

    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current

    // Sort users with LiveShows first
    val sortedUsers = remember(detectedUsers) {
        // Sorting descending on a Boolean puts true (live shows) before false. The sort is stable,
        // so each group keeps its incoming order. It is recomputed only when the detectedUsers
        // instance changes.
        detectedUsers.sortedByDescending { it.isLiveShow }
    }

    // Load profile and carrylist when the selected index or the user at it changes
    LaunchedEffect(selectedUserIndex, sortedUsers.getOrNull(selectedUserIndex)?.userId) {
        // With no users there is nothing to load, so the effect ends before touching isLoading or
        // the previous results.
        if (sortedUsers.isEmpty()) return@LaunchedEffect

        // Compose cancels this block and starts a new run when either key changes, so only the
        // latest selection's results end up in state.
        isLoading = true
        val user = sortedUsers[selectedUserIndex]

        try {
            // Load user profile
            val profileDoc = db.collection("USERS").document(user.userId).get().await()
            // A missing user document has null data, so the profile starts as an empty mutable map
            // and the shop fields can still be merged in.
            var profileData = profileDoc.data?.toMutableMap() ?: mutableMapOf()

            // Load shop profile if exists
            try {
                // This has its own try so that a failed shop read only logs. The base profile is
                // still published and the carrylist still loads.
                val shopProfileDoc = db.collection("USERS").document(user.userId)
                    .collection("profile").document("shop").get().await()
                if (shopProfileDoc.exists()) {
                    val shopData = shopProfileDoc.data ?: emptyMap()
                    // Merge shop profile data - check shopImageURL too
                    profileData["shopName"] = shopData["shopName"]
                    // The first non-null candidate wins. For example, with no profileImageURL but
                    // a layer2ImageURL set, the layer2 image is used and shopImageURL is ignored.
                    profileData["profileImageURL"] = shopData["profileImageURL"] ?: shopData["layer2ImageURL"] ?: shopData["shopImageURL"]
                    profileData["instagramLink"] = shopData["instagramLink"]
                    profileData["twitterLink"] = shopData["twitterLink"]
                    profileData["youtubeLink"] = shopData["youtubeLink"]
                    profileData["websiteLink"] = shopData["websiteLink"]
                    profileData["facebookLink"] = shopData["facebookLink"]
                    android.util.Log.d("NearbyUsers", "✅ Loaded shop profile: shopName=${shopData["shopName"]}, hasImage=${shopData["profileImageURL"] != null}")
                }
            } catch (e: Exception) {
                android.util.Log.d("NearbyUsers", "Could not load profile/shop: ${e.message}")
            }

            // The profile is published before the carrylist request, so the header can show the
            // new user while the old or empty list is still displayed.
            userProfile = profileData
            android.util.Log.d("NearbyUsers", "✅ Loaded user profile: bymeId=${profileData["bymeId"]}, displayName=${profileData["displayName"]}, shopName=${profileData["shopName"]}")

            // Load carrylist
            val carrylistDocs = db.collection("USERS").document(user.userId)
                .collection("carrylist").get().await()

            // Documents that throw while mapping are dropped by mapNotNull rather than failing the
            // whole list. For example, Firestore's getString throws when a field exists but is not
            // a string.
            userCarrylist = carrylistDocs.documents.mapNotNull { doc ->
                try {
                    // Each fallback chain takes the first field that is present as a string.
                    // Missing values default to an empty title and artist, type single, 1 track,
                    // genre All, price 50.0 and 42 days remaining.
                    Track(
                        trackId = doc.id,
                        title = doc.getString("title") ?: "",
                        artistName = doc.getString("artistName") ?: doc.getString("artist_name") ?: doc.getString("artist") ?: doc.getString("originalArtistName") ?: doc.getString("original_artist_name") ?: doc.getString("channelName") ?: "",
                        type = doc.getString("trackType") ?: doc.getString("type") ?: "single",
                        totalTracks = doc.getLong("totalTracks")?.toInt() ?: 1,
                        tracks = doc.get("tracks") as? List<Map<String, Any>> ?: emptyList(),
                        imageURL = doc.getString("imageURL")
                            ?: doc.getString("artworkUrl")
                            ?: doc.getString("artwork_url")
                            ?: doc.getString("coverUrl")
                            ?: doc.getString("cover_url")
                            ?: doc.getString("thumbnailURL")
                            ?: doc.getString("thumbnail")
                            ?: doc.getString("image"),
                        audioURL = doc.getString("audioURL"),
                        videoURL = doc.getString("videoURL")
                            ?: doc.getString("videoCoverURL")
                            ?: doc.getString("video_url")
                            ?: doc.getString("videoUrl"),
                        genre = doc.getString("genre") ?: "All",
                        price = doc.getDouble("price") ?: 50.0,
                        daysRemaining = doc.getLong("daysRemaining")?.toInt() ?: 42,
                        channelId = doc.getString("channelId"),
                        channelName = doc.getString("channelName")
                    )
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            // A failure of the profile or carrylist read lands here.
            e.printStackTrace()
            // Nothing of the previous user stays under this user's header.
            userProfile = emptyMap()
            userCarrylist = emptyList()
        }

        // The loading flag is cleared on success and on a caught failure alike.
        isLoading = false
    }

    // Turning off the platform default width lets the content Box fill the whole window instead of
    // a narrow dialog frame.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true  // Allow click outside to close
        )
    ) {
        // Main container with click-outside-to-close
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onDismiss() },
            contentAlignment = Alignment.TopStart
        ) {
            // The card's empty click handler consumes taps inside the card. Without it, they would
            // reach the dim backdrop's click, which dismisses the dialog.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .fillMaxHeight(0.85f)
                    .align(Alignment.Center)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { /* Prevent click from propagating to background */ },
                colors = CardDefaults.cardColors(
                    containerColor = DarkSurface.copy(alpha = 0.95f)
                ),
                shape = RoundedCornerShape(24.dp),
                elevation = CardDefaults.elevatedCardElevation(defaultElevation = 16.dp)
            ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Header with user count and close button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "Nearby BYME Users",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The counter is 1-based, so index 0 of three users reads "1 of 3 users".
                        Text(
                            text = "${selectedUserIndex + 1} of ${sortedUsers.size} users",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 14.sp
                        )
                    }

                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .background(
                                Color.White.copy(alpha = 0.1f),
                                RoundedCornerShape(8.dp)
                            )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White
                        )
                    }
                }

                // Page indicators if multiple users
                if (sortedUsers.size > 1) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // One dot per user. Only the selected dot is coloured: green for a live
                        // show, amber for a checkout window, otherwise purple. Tapping a dot jumps
                        // straight to that user.
                        sortedUsers.forEachIndexed { index, user ->
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 4.dp)
                                    .size(8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(
                                        if (index == selectedUserIndex) {
                                            when {
                                                user.isLiveShow -> green
                                                user.inCheckoutWindow -> Color(0xFFFFAE00)  // Amber for checkout
                                                else -> ByMEPurple
                                            }
                                        } else {
                                            Color.White.copy(alpha = 0.3f)
                                        }
                                    )
                                    .clickable { selectedUserIndex = index }
                            )
                        }
                    }
                }

                // Selected user's card
                val currentUser = sortedUsers.getOrNull(selectedUserIndex)
                // getOrNull keeps an empty or shorter list from throwing here. In that case no
                // card is shown.
                if (currentUser != null) {
                    // onDismiss is passed as the navigation callback, so any navigation from the
                    // card also closes this dialog.
                    CarrylistSyncItemContent(
                        detectedUser = currentUser,
                        db = db,
                        userCarrylist = userCarrylist,
                        userProfile = userProfile,
                        isLoading = isLoading,
                        onNavigate = onDismiss,  // Close the dialog after navigation
                        navController = navController,
                        currentUserId = currentUserId,
                        userLatitude = userLatitude,
                        userLongitude = userLongitude,
                        scope = scope,
                        context = context
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Navigation arrows
                if (sortedUsers.size > 1) {
                    // Both arrows wrap around. With three users, Previous at index 0 goes to 2 and
                    // Next at index 2 goes to 0.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Previous button
                        IconButton(
                            onClick = {
                                if (selectedUserIndex > 0) selectedUserIndex--
                                else selectedUserIndex = sortedUsers.size - 1
                            },
                            modifier = Modifier
                                .width(80.dp)
                                .background(
                                    Color.White.copy(alpha = 0.1f),
                                    RoundedCornerShape(12.dp)
                                )
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronLeft,
                                contentDescription = "Previous",
                                tint = Color.White
                            )
                        }

                        Text(
                            text = "Swipe to browse",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )

                        // Next button
                        IconButton(
                            onClick = {
                                if (selectedUserIndex < sortedUsers.size - 1) selectedUserIndex++
                                else selectedUserIndex = 0
                            },
                            modifier = Modifier
                                .width(80.dp)
                                .background(
                                    Color.White.copy(alpha = 0.1f),
                                    RoundedCornerShape(12.dp)
                                )
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "Next",
                                tint = Color.White
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
    }
}

/**
 * Renders one track row: artwork, title and artist, a type badge, and a FREE badge when the price
 * is zero.
 */
@Composable
fun TrackPreviewItem(track: Track) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Track artwork - video cover first, then placeholder if no image, else image
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // Artwork precedence is a non-empty video first, then a note icon when there is no
            // image URL, and only then the image.
            when {
                track.videoURL?.isNotEmpty() == true -> {
                    // The factory runs only when the view is created, so the video path comes from
                    // the track as it was at that moment.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                setVideoPath(track.videoURL)
                                setOnPreparedListener { mp ->
                                    mp.isLooping = true
                                    // The preview loops with both channels at zero volume, so the
                                    // thumbnail plays silently.
                                    mp.setVolume(0f, 0f)
                                    start()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // isNullOrEmpty treats both null and an empty string as no image.
                track.imageURL.isNullOrEmpty() -> {
                    Icon(
                        imageVector = Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ByMEPurple.copy(alpha = 0.5f)
                    )
                }
                else -> {
                    // Displaying images using Coil
                    AsyncImage(
                        model = track.imageURL,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = track.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // The fallback applies only to null. An empty artist string, which the loader above
            // uses as its default, shows as blank text.
            Text(
                text = track.artistName ?: "Unknown Artist",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                maxLines = 1
            )
        }

        // Track type badge
        val (typeText, typeColor) = when (track.type) {
            "single" -> "SONG" to ByMEPurple
            "ep" -> "EP" to Color(0xFFFF9800)
            "mix" -> "MIX" to Color(0xFF2196F3)
            "album" -> "ALBUM" to Color(0xFF9C27B0)
            else -> "TRACK" to Color.White
        }

        // The type match is exact and case-sensitive. For example, "single" shows SONG, "Single"
        // or any unknown value shows a white TRACK badge.
        Badge(
            containerColor = typeColor.copy(alpha = 0.2f),
            contentColor = typeColor
        ) {
            Text(text = typeText, fontSize = 10.sp)
        }

        // FREE badge if applicable
        if (track.price == 0.0) {
            // The FREE badge needs a price of exactly 0.0. Tracks loaded without a price default
            // to 50.0 and never show it.
            Spacer(modifier = Modifier.width(8.dp))
            Badge(
                containerColor = Color.Green.copy(alpha = 0.2f),
                contentColor = Color.Green
            ) {
                Text(text = "FREE", fontSize = 10.sp)
            }
        }
    }
}

/**
 * Signal strength indicator (3 bars based on RSSI)
 */
@Composable
fun SignalStrengthIndicator(rssi: Int) {
    // RSSI levels (BLE signal strength in dBm):
    // above -60: Excellent
    // -60 to -70: Good
    // -70 to -80: Weak
    // -80 and below: Very weak
    val signalStrength = when {
        // The thresholds are strict. -65 gives 2 bars, and exactly -80 gives 0 because it is not
        // above -80.
        rssi > -60 -> 3  // Excellent - very close
        rssi > -70 -> 2  // Good - nearby
        rssi > -80 -> 1  // Weak - far
        else -> 0        // Very weak
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Bar heights grow 8, 12 and 16 dp. Bar i is lit when i is below the strength, so strength
        // 2 lights the two shortest bars.
        repeat(3) { index ->
            val barHeight = (8 + index * 4).dp
            val isActive = index < signalStrength
            val barColor = if (isActive) ByMEPurple else Color.White.copy(alpha = 0.2f)

            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .background(barColor, RoundedCornerShape(2.dp))
            )
        }
    }
}

/**
 * Copies the source user's carrylist into the target user's carrylist and records
 * a detection history entry.
 *
 * Free tracks are skipped when the source user has a show and the current user
 * is not within 1km of the show location. All other tracks are copied.
 *
 * @return CopyResult with copy details; a failed result on error
 */
suspend fun copyCarrylistToUser(
    sourceUser: DetectedUser,
    targetUserId: String,
    db: FirebaseFirestore,
    userLatitude: Double? = null,
    userLongitude: Double? = null
): CopyResult {
    // Every step is inside the try, and all writes go through one batch. A failure before the
    // commit writes nothing and returns a failed result with zero counts and a false at-show flag.
    return try {
        // Check if user is within 1km of show location (if show data exists)
        // If source user has show data, require user to be within range
        var isAtShow = false
        // The at-show flag is true in two cases: the source has no show, or both locations are
        // known and within range. When a show exists but either side's coordinates are missing, it
        // stays false.
        if (sourceUser.showId != null && sourceUser.showLatitude != null && sourceUser.showLongitude != null &&
            userLatitude != null && userLongitude != null) {
            val distance = calculateDistanceMeters(userLatitude, userLongitude,
                sourceUser.showLatitude, sourceUser.showLongitude)
            // The limit is inclusive. A computed 1000 m counts as at the show, 850 m passes and
            // 1200 m does not.
            isAtShow = distance <= 1000f  // 1km = 1000m
            android.util.Log.d("NearbyUsers", "Distance to show: ${distance.toInt()}m, at show: $isAtShow")
        } else if (sourceUser.showId == null) {
            // No show data on source user - allow sync
            isAtShow = true
        }
        // If user location is unavailable, deny free carrylist sync
        
        // Get source's carrylist
        val sourceCarrylist = db.collection("USERS")
            .document(sourceUser.userId)
            .collection("carrylist")
            .get()
            .await()
        
        // The batch holds one history write plus one write per copied track. All of them are
        // committed together at the end.
        val batch = db.batch()
        
        // Record detection history
        val historyRef = db.collection("USERS")
            .document(targetUserId)
            .collection("detectionHistory")
            .document()
        
        // document() with no ID creates a fresh auto-ID document, so every call adds a new history
        // entry. itemCount records the source's full carrylist size, not the copied count.
        batch.set(historyRef, mapOf(
            "sourceUserId" to sourceUser.userId,
            "sourceBymeId" to sourceUser.bymeId,
            "detectedAt" to System.currentTimeMillis(),
            "showId" to sourceUser.showId,
            "showName" to sourceUser.showName,
            "channelShopName" to sourceUser.channelShopName,
            "isLiveShow" to sourceUser.isLiveShow,
            "itemCount" to sourceCarrylist.size(),  // Total items seen, not just copied
            "rssi" to sourceUser.rssi
        ))
        
        var copiedCount = 0
        var freeSkipped = 0
        
        sourceCarrylist.documents.forEach { trackDoc ->
            val data = trackDoc.data ?: return@forEach
            // Any numeric type is accepted and truncated to Int. A missing or non-numeric
            // price_cents counts as 0.
            val priceCents = (data["price_cents"] as? Number)?.toInt() ?: 0
            // An explicit is_free Boolean wins. Otherwise the track counts as free only when the
            // cents are 0, so a track with price_cents 199 is paid and one with no price fields is
            // free.
            val isFree = data["is_free"] as? Boolean ?: (priceCents == 0)
            
            // A free track is held back only when the source has a show and the user is not
            // confirmed within range. Paid tracks are always copied.
            if (isFree && !isAtShow && sourceUser.showId != null) {
                // Free track but user not at show location - skip it
                freeSkipped++
            } else {
                // Reusing the source document ID means copying again from the same source replaces
                // that entry instead of adding a duplicate.
                val targetRef = db.collection("USERS")
                    .document(targetUserId)
                    .collection("carrylist")
                    .document(trackDoc.id)
                
                // The target gets a copy of the source fields plus provenance fields. The show ID
                // and name are written in both camel-case and snake-case keys.
                val trackData = data.toMutableMap()
                trackData["detectedFrom"] = sourceUser.bymeId
                trackData["detected_from"] = sourceUser.userId
                trackData["detectedAt"] = System.currentTimeMillis()
                trackData["fromShow"] = sourceUser.showId
                trackData["fromShowName"] = sourceUser.showName
                trackData["show_id"] = sourceUser.showId  // Snake case variant
                trackData["show_name"] = sourceUser.showName  // Snake case variant
                trackData["copiedFrom"] = sourceUser.userId
                
                // set without merge options replaces any existing target document entirely,
                // including fields the target had added.
                batch.set(targetRef, trackData)
                copiedCount++
            }
        }
        
        // Nothing is visible in Firestore until this commit succeeds, and the counts are reported
        // only after it does.
        batch.commit().await()
        // The copied and skipped counts and the at-show flag are passed exactly as computed above.
        CopyResult(true, copiedCount, freeSkipped, isAtShow)
    } catch (e: Exception) {
        // A failure here, including a failed commit, leaves no partial copy because the batch is
        // all or nothing.
        e.printStackTrace()
        CopyResult(false, 0, 0, false)
    }
}

/**
 * Calculate distance between two GPS coordinates in meters using Haversine formula
 */
private fun calculateDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
    // The mean Earth radius in metres sets the unit of the result.
    val earthRadius = 6371000f // meters
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    // This is the haversine term: the squared half-chord between the two points, built from the
    // latitude and longitude differences in radians.
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
    // atan2 turns the term into the central angle in radians. For example, a pure latitude change
    // of 0.01 degrees is about 0.0001745 rad, or roughly 1112 m, just over the 1 km show limit.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return (earthRadius * c).toFloat()
}
