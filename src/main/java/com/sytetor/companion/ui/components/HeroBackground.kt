/*
 * Compose pieces for the companion screens: a full-screen image backdrop, a translucent welcome
 * card, a small avatar row, and an app-wide background whose image comes from Firestore. Both
 * full-screen pieces draw the same stack: a cropped AsyncImage that falls back to the bg_companion
 * drawable when the URL is null, then a black vertical gradient over it. AppBackground keeps the
 * chosen URL in remembered state and fills it once from a coroutine started on first composition;
 * that state change makes it recompose with the new image. Until then, or after any failure, the
 * fallback drawable shows. The card and avatar only display their parameters and load nothing
 * themselves.
 */
package com.sytetor.companion.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sytetor.companion.R
import com.sytetor.companion.ui.theme.ByMECyan
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.darkBackground
import com.sytetor.companion.ui.theme.textPrimary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/* ---------- 1) Hero-bilde som bakgrunn for hele skjermen ---------- */
@Composable
fun HeroBackground(
    profileImageUrl: String?,
    sellerName: String,
    modifier: Modifier = Modifier
) {
    // The Box draws its children in order, so the image is painted first and the gradient over it.
    // Only null switches the model to the bundled drawable; an empty string still goes to the
    // loader.
    Box(modifier = modifier.fillMaxSize()) {
        // Layer3 som bakgrunn (med fallback)
        AsyncImage(
            model = profileImageUrl ?: R.drawable.bg_companion,
            contentDescription = "Seller profile background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Overlay for bedre lesbarhet
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.7f),
                            Color.Black.copy(alpha = 0.3f),
                            Color.Black.copy(alpha = 0.7f)
                        )
                    )
                )
        )
    }
}

/* ---------- 2) Glassmorphism velkomstkort ---------- */
@Composable
fun GlassmorphismWelcomeCard(
    sellerName: String,
    modifier: Modifier = Modifier,
    heroImageUrl: String? = null,
    bymeId: String? = null
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The fill is the border's blue at 35% alpha, so whatever lies behind the card shows
        // through it.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF1E3A8A).copy(alpha = 0.35f),
            tonalElevation = 8.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(2.dp, Color(0xFF1E3A8A))
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // isNullOrEmpty treats null and "" alike, so in both cases there is no framed
                // image and the column starts with the name.
                if (!heroImageUrl.isNullOrEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        shadowElevation = 12.dp,
                        border = BorderStroke(1.dp, ByMECyan)
                    ) {
                        // A fixed 160dp square, cropped to fill, drawn at 0.95 alpha inside the
                        // cyan-bordered frame.
                        AsyncImage(
                            model = heroImageUrl,
                            contentDescription = "Profile image",
                            modifier = Modifier.size(160.dp),
                            contentScale = ContentScale.Crop,
                            alpha = 0.95f
                        )
                    }
                }

                Text(
                    text = "$sellerName",
                    color = ByMECyan,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )

                // takeIf turns an empty id into null, so the line is dropped instead of shown with
                // no id.
                bymeId?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        text = "\uD83D\uDCE1 $it",
                        color = textPrimary.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // A fixed literal label, not taken from any parameter.
                Text(
                    text = "V2.6",
                    color = ByMECyan.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
/* ---------- 3) Liten, subtil seller-avatar ---------- */
@Composable
fun SmallSellerAvatar(
    profileImageUrl: String?,
    sellerName: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 20dp corner radius on a 40dp box makes it a circle, and the background fills that
        // circle whether an image or an initial is shown.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(GlassColors.cardBackground, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Same null-or-empty rule as the card: either the image fills the circle, or the first
            // letter of the name stands in.
            if (!profileImageUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = profileImageUrl,
                    contentDescription = "$sellerName profile",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(GlassColors.cardBackground, RoundedCornerShape(20.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // firstOrNull keeps an empty name from throwing. For example, "anna" gives "A" and
                // "" gives "?". Char.uppercase returns a String, so the Elvis yields a String in
                // both branches.
                Text(
                    text = sellerName.firstOrNull()?.uppercase() ?: "?",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // The full name is shown beside the circle even when the circle already holds its initial.
        Text(
            text = sellerName,
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/* ---------- 4) Global app-bakgrunn ---------- */
@Composable
fun AppBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Null here means the fallback drawable is used. Only the effect below sets it.
    var backgroundUrl by remember { mutableStateOf<String?>(null) }
    var isLoaded by remember { mutableStateOf(false) }

    // Keyed on Unit, the effect runs once while this composable stays in the composition. It does
    // not run again if the signed-in user changes later.
    LaunchedEffect(Unit) {
        // With no signed-in user, no Firestore read is made and the fallback stays.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            try {
                val db = FirebaseFirestore.getInstance()
                
                // Først: sjekk vanlig bakgrunn-lagring (for alle brukere)
                val userDoc = db.collection("USERS")
                    .document(currentUser.uid)
                    .get()
                    .await()
                // The first lookup is the profile_background_url field on USERS/{uid}; the shop
                // subdocument is read only when this is null or empty.
                var bgUrl = userDoc.getString("profile_background_url")
                
                // Hvis ingen vanlig bakgrunn (Selger)
                if (bgUrl.isNullOrEmpty()) {
                    // A second read of USERS/{uid}/profile/shop, tried for images in the order
                    // layer3ImageURL, heroURL, profileImageURL. For example, if layer3ImageURL is
                    // "" and heroURL holds a URL, heroURL is used.
                    val shopDoc = db.collection("USERS")
                        .document(currentUser.uid)
                        .collection("profile")
                        .document("shop")
                        .get()
                        .await()
                    // Each Elvis step falls through on a null, missing or empty field, so an empty
                    // layer3ImageURL or heroURL does not hide the next image.
                    bgUrl = shopDoc.getString("layer3ImageURL")?.takeIf { it.isNotEmpty() }
                        ?: shopDoc.getString("heroURL")?.takeIf { it.isNotEmpty() }
                        ?: shopDoc.getString("profileImageURL")
                }
                
                // An empty URL is stored as null, so the screen falls back to bg_companion.
                backgroundUrl = bgUrl?.takeIf { it.isNotEmpty() }
                // Only the first 50 characters are logged. With no URL found, this prints
                // "null...".
                Log.d("AppBackground", "Loaded background URL: ${bgUrl?.take(50)}...")
            } catch (e: Exception) {
                // Any exception, including a failed await, is caught here. backgroundUrl then
                // stays null, so the drawable remains.
                Log.e("AppBackground", "Error loading background: ${e.message}")
            }
        }
        // Set after both paths, whether there was no user, a success or a failure.
        isLoaded = true
    }
    
    // The darkBackground fill sits under the image and shows before the image is drawn. content()
    // comes last, so it is on top of the gradient. TopStart applies to children that set no
    // alignment of their own.
    Box(modifier = modifier.fillMaxSize().background(darkBackground), contentAlignment = Alignment.TopStart) {
        // Layer3 bakgrunn (med fallback til bg_companion)
        AsyncImage(
            model = backgroundUrl ?: R.drawable.bg_companion,
            contentDescription = "Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        
        // Mørk overlay for lesbarhet
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.7f),
                            Color.Black.copy(alpha = 0.3f),
                            Color.Black.copy(alpha = 0.7f)
                        )
                    )
                )
        )
        
        // Innholdet på toppen
        content()
    }
}
