/*
 * Renders the selected nearby user into the caller's column in three parts. A header row shows the
 * avatar, name, formatted ID, a live-show line and the signal strength. A weighted middle box
 * shows a spinner, an empty message or the carrylist. A bottom row holds a copy button and a
 * button that opens the user's carrylist. Values from the profile map win over the detected user's
 * own fields. The copy state is remembered per userId and shared with CopyListClickAction and
 * CopyButtonContent; the button's enabled flag and colour follow whatever those states hold.
 */
package com.sytetor.companion.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.green
import com.sytetor.companion.utils.IdGenerator
import kotlinx.coroutines.CoroutineScope

/** The selected nearby user: profile, signal, carrylist, copy button and a link to their carrylist. */
@Composable
internal fun ColumnScope.CarrylistSyncItemContent(
    detectedUser: DetectedUser,
    db: FirebaseFirestore,
    userCarrylist: List<Track>,
    userProfile: Map<String, Any?>,
    isLoading: Boolean,
    onNavigate: () -> Unit,
    navController: NavController,
    currentUserId: String,
    userLatitude: Double?,
    userLongitude: Double?,
    scope: CoroutineScope,
    context: Context
) {
    // Keyed on userId, so picking another user resets the copy state to not copying.
    val isCopying = remember(detectedUser.userId) { mutableStateOf(false) }
    // null means no outcome yet; true turns the copy button green.
    val copySuccess = remember(detectedUser.userId) { mutableStateOf<Boolean?>(null) }
    // The Elvis chain takes the first non-null of the three map values, and `as? String` applies
    // to that one value. If shopName holds a non-String, the name falls straight to
    // channelShopName without trying displayName. An empty string is not null, so it is kept.
    val name = (userProfile["shopName"] ?: userProfile["displayName"] ?: userProfile["username"]) as? String
        ?: detectedUser.channelShopName ?: "User"
    // Absent or non-String values give null, and the avatar then shows the name's initial.
    val imageUrl = userProfile["profileImageURL"] as? String

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(ByMEPurple.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            if (!imageUrl.isNullOrEmpty()) {
                AsyncImage(model = imageUrl, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp))
            } else {
                // Shows the first character of the chosen name, uppercased.
                Text(name.first().uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The profile's byME_ID is used when it is a String; otherwise the ID from the
            // detected user is used.
            Text(
                IdGenerator.formatForDisplay(userProfile["byME_ID"] as? String ?: detectedUser.bymeId),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            if (detectedUser.isLiveShow) {
                Text("LIVE: ${detectedUser.showName ?: "Show"}", color = green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        SignalStrengthIndicator(detectedUser.rssi)
    }

    // weight(1f) takes the column's remaining height, which is why this composable is a
    // ColumnScope extension.
    Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
        // isLoading is checked first, so a list already held is hidden while a new one loads.
        when {
            isLoading -> CircularProgressIndicator(color = ByMEPurple)
            userCarrylist.isEmpty() -> Text("No tracks in this carrylist", color = Color.White.copy(alpha = 0.6f))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each trackId in the list must be unique, because LazyColumn requires distinct
                // keys.
                items(userCarrylist, key = { it.trackId }) { track -> TrackPreviewItem(track) }
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(
            onClick = CopyListClickAction(listOf(detectedUser), scope, remember { mutableStateOf(0) }, currentUserId, db,
                userLatitude, userLongitude, context, isCopying, copySuccess),
            enabled = !isCopying.value,
            colors = ButtonDefaults.buttonColors(containerColor = if (copySuccess.value == true) ByMEGreen else ByMEPurple),
            modifier = Modifier.weight(1f),
            content = CopyButtonContent(isCopying, copySuccess)
        )
        OutlinedButton(
            onClick = {
                onNavigate()
                navController.navigate("carrylist_user/${detectedUser.userId}")
            },
            modifier = Modifier.weight(1f)
        ) {
            Text("View Carrylist", color = Color.White)
        }
    }
}
