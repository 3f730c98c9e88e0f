/*
 * Shows another user's carrylist. A keyed effect reads the user document and its profile/shop
 * document from Firestore and merges them into a UserInfo. It then loads the carrylist
 * subcollection into a track list. Both results sit in remembered Compose state, so the screen
 * draws an empty list and fallback names first and redraws once each value is assigned. Each track
 * card's buy and wishlist actions run in the composition's coroutine scope. Buying goes through
 * PurchaseService with this user as seller, and adding to the wishlist goes through
 * FirebaseRepository. Each action ends in a short toast.
 */
package com.sytetor.companion.ui.screens.usercarrylist

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.toTrack
import com.sytetor.companion.data.repository.FirebaseRepository
import com.sytetor.companion.services.PurchaseResult
import com.sytetor.companion.services.PurchaseService
import com.sytetor.companion.ui.components.ExpandableTrackCard
import com.sytetor.companion.ui.components.HeroBackground
import com.sytetor.companion.ui.components.SmallSellerAvatar
import com.sytetor.companion.ui.theme.textPrimary
import com.sytetor.companion.ui.theme.textSecondary
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Another user's carrylist over their hero image; buy from them or add to my wishlist. */
@Composable
fun UserCarrylistScreen(userId: String, navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth = FirebaseAuth.getInstance()
    val firestore = FirebaseFirestore.getInstance()
    // remember keeps one repository and one purchase service across recompositions instead of
    // building new ones on every redraw.
    val repository = remember { FirebaseRepository(auth, firestore, FirebaseFunctions.getInstance()) }
    val purchaseService = remember { PurchaseService() }
    // Holds a UserInfo with only the id until the effect below replaces it.
    val userInfo = remember { mutableStateOf(UserInfo(userId = userId)) }
    val tracks = remember { mutableStateOf<List<Track>>(emptyList()) }

    // Keyed on userId, so the load runs again, cancelling the running one, if the screen is shown
    // for another user. The three reads run one after another, and the tracks are fetched only
    // after userInfo is set.
    LaunchedEffect(userId) {
        val userRef = firestore.collection("USERS").document(userId)
        val user = userRef.get().await()
        val shop = userRef.collection("profile").document("shop").get().await()
        // The shop document wins over the user document for shopName and profileImageURL. For
        // example, a shop with no shopName and a user with shopName "X" gives "X". username falls
        // back to displayName, then to an empty string. The hero image tries heroURL, then
        // layer3ImageURL. isChannel is false when the field is absent.
        userInfo.value = UserInfo(
            userId = userId,
            username = user.getString("username") ?: user.getString("displayName") ?: "",
            shopName = shop.getString("shopName") ?: user.getString("shopName"),
            profileImageURL = shop.getString("profileImageURL") ?: user.getString("profileImageURL"),
            heroURL = shop.getString("heroURL") ?: shop.getString("layer3ImageURL"),
            isChannel = user.getBoolean("isChannel") ?: false
        )
        // A document with no data is dropped. trackId is overwritten with the document id, which
        // the list below uses as its key.
        tracks.value = userRef.collection("carrylist").get().await().documents.mapNotNull { doc ->
            doc.data?.toTrack()?.copy(trackId = doc.id)
        }
    }

    val info = userInfo.value
    // The shop name comes first, then the username. "User" is used only when shopName is null and
    // the username is empty.
    val name = info.shopName ?: info.username.ifEmpty { "User" }
    Box(modifier = Modifier.fillMaxSize()) {
        // With no hero image, the profile image fills the background.
        HeroBackground(profileImageUrl = info.heroURL ?: info.profileImageURL, sellerName = name)
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.navigateUp() }) { Icon(Icons.Default.ArrowBack, "Back", tint = textPrimary) }
                SmallSellerAvatar(profileImageUrl = info.profileImageURL, sellerName = name)
            }
            // Reads 0 until the carrylist load assigns tracks.
            Text("${tracks.value.size} tracks in carrylist", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keys are Firestore document ids, which are unique within one collection, so the
                // keys never repeat.
                items(tracks.value, key = { it.trackId }) { track ->
                    ExpandableTrackCard(
                        track = track,
                        onPurchase = {
                            scope.launch {
                                // Every purchase result maps to a message. required is printed
                                // with two decimals, so 12.5 becomes "R12.50 needed".
                                val message = when (val result = purchaseService.processPurchase(track, sellerId = userId)) {
                                    is PurchaseResult.Success -> "Got ${it.title}"
                                    is PurchaseResult.InsufficientFunds -> "Insufficient funds: R%.2f needed".format(result.required)
                                    is PurchaseResult.Error -> "Purchase failed: ${result.message}"
                                }
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        },
                        onAddToWishlist = {
                            scope.launch {
                                val message = try {
                                    // An exception thrown by addToWishlist becomes the toast text
                                    // instead of escaping the coroutine.
                                    repository.addToWishlist(it)
                                    "${it.title} added to wishlist"
                                } catch (e: Exception) {
                                    "Could not add to wishlist: ${e.message}"
                                }
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }
    }
}
