/*
 * Shows the signed-in user's wishlist. A one-time effect collects the repository's wishlist flow
 * into two state holders: the track list and its summed price. WishlistScreenLazyColumnContent
 * turns these into a header item and one WishlistItemCard per track, wiring the purchase and
 * remove actions. WishlistItemCard lays out a media thumbnail, the track's text and price, and buy
 * and remove buttons whose actions come from the caller.
 */
package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.repository.FirebaseRepository
import com.sytetor.companion.services.PurchaseService
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMEGreen
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary

/** The user's wishlist with its count, total and free items; buy or remove each. */
@Composable
fun WishlistScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    // remember keeps one PurchaseService for the life of this composition, and it is passed on to
    // the list content for purchase clicks.
    val purchaseService = remember { PurchaseService() }
    val wishlistItems = remember { mutableStateOf<List<Track>>(emptyList()) }
    val totalValue = remember { mutableStateOf(0.0) }

    // Keyed on Unit, so it runs once each time the screen enters composition. If nobody is signed
    // in at that moment, the list stays empty until the screen is composed afresh.
    LaunchedEffect(Unit) {
        if (auth.currentUser == null) return@LaunchedEffect
        // One repository is built per run of the effect. Collection lasts until the effect is
        // cancelled when the screen leaves composition.
        FirebaseRepository(auth, db, FirebaseFunctions.getInstance()).getWishlist().collect { tracks ->
            wishlistItems.value = tracks
            // Recomputed from each emission: prices 30.0 and 0.0 give 30.0. Removing an item in
            // the list content also rewrites this value.
            totalValue.value = tracks.sumOf { it.price }
        }
    }

    AppBackground {
        Scaffold(containerColor = Color.Transparent, topBar = { WishlistScreenTopBar(navController)() }) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                Text("My Wishlist", color = TextPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The content object captures auth.currentUser as read during this composition.
                // Its remove handler writes back into the same two state holders.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = WishlistScreenLazyColumnContent(wishlistItems, totalValue, scope, auth.currentUser, purchaseService, db)
                )
            }
        }
    }
}

@Composable
internal fun WishlistItemCard(track: Track, onPurchase: () -> Unit, onRemove: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(64.dp).background(Color(0xFF2A2A3E), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A video wins over an image, and an image wins over the icon. isNullOrEmpty
                    // treats an empty URL as absent.
                    when {
                        !track.videoURL.isNullOrEmpty() ->
                            AndroidView(factory = remember(track.trackId) { WishlistItemCardVideoFactory(track) }, modifier = Modifier.fillMaxSize())
                        !track.imageURL.isNullOrEmpty() ->
                            AsyncImage(model = track.imageURL, contentDescription = track.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        else -> Icon(Icons.Default.MusicNote, contentDescription = null, tint = ByMEPurple)
                    }
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(track.title, color = TextPrimary, fontWeight = FontWeight.Medium)
                    Text(track.artistName, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                    Text(track.formattedTypeName, color = TextSecondary, style = MaterialTheme.typography.labelSmall)
                }
                // Only a price of exactly 0.0 is drawn green; the same test picks the buy button's
                // colour below.
                Text(track.formattedPrice, color = if (track.price == 0.0) ByMEGreen else ByMEPurple, fontWeight = FontWeight.Bold)
            }
            // Both buttons take weight(1f), so they split the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onPurchase,
                    colors = ButtonDefaults.buttonColors(containerColor = if (track.price == 0.0) ByMEGreen else ByMEPurple),
                    modifier = Modifier.weight(1f),
                ) { WishlistItemCardPriceContent(track)(this) }
                OutlinedButton(onClick = onRemove, modifier = Modifier.weight(1f)) { Text("Remove", color = TextPrimary) }
            }
        }
    }
}
