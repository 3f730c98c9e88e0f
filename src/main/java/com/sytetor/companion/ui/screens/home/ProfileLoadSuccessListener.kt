/*
 * Builds the home screen's UserProfile from a shop profile document once its fetch succeeds, and
 * writes it into the held profile state. The background URL passed in from the user document
 * outranks every image URL in the shop document, so when it is present one image fills all four
 * slots. Without a shop document, the given display name and that URL alone make up the profile.
 */
package com.sytetor.companion.ui.screens.home

import android.util.Log
import androidx.compose.runtime.MutableState
import com.sytetor.companion.data.models.UserProfile
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Listener for successful shop profile load.
 */
class ProfileLoadSuccessListener(
    private val displayName: String,
    private val user: FirebaseUser,
    private val profileBackgroundUrl: String?,
    private val userProfile: MutableState<UserProfile?>
) : (DocumentSnapshot) -> Unit {
    
    override fun invoke(shopDoc: DocumentSnapshot) {
        // Both branches set the profile, so a missing shop document still yields a profile rather
        // than leaving the state unset.
        if (shopDoc.exists()) {
            // If the shop document has no shopName, the display name given at construction is used
            // instead.
            val shopName = shopDoc.getString("shopName") ?: displayName
            
            // Get all image URLs
            val profileImageURL = shopDoc.getString("profileImageURL")
            // These shop URLs are used only when profileBackgroundUrl is null; with a non-null
            // URL, all four slots take that URL and these values are ignored.
            val layer2ImageURL = shopDoc.getString("layer2ImageURL")
            val layer3ImageURL = shopDoc.getString("layer3ImageURL")
            val heroURL = shopDoc.getString("heroURL")
            
            // Use profile_background_url if available for all background layers
            setUserProfile(
                userProfile,
                UserProfile(
                    userId = user.uid,
                    sellerName = shopName,
                    profileImageURL = profileBackgroundUrl ?: profileImageURL,
                    heroURL = profileBackgroundUrl ?: heroURL,
                    layer2ImageURL = profileBackgroundUrl ?: layer2ImageURL,
                    layer3ImageURL = profileBackgroundUrl ?: layer3ImageURL
                )
            )
            Log.d("HomeScreen", "✅ Loaded shop data for: $shopName")
            // Logs only whether the override URL was present, not the URL itself.
            Log.d("HomeScreen", "   Using profile_background_url: ${profileBackgroundUrl != null}")
        } else {
            // If no shop data, use displayName and profile_background_url
            setUserProfile(
                userProfile,
                UserProfile(
                    userId = user.uid,
                    sellerName = displayName,
                    profileImageURL = profileBackgroundUrl,
                    heroURL = profileBackgroundUrl,
                    layer2ImageURL = profileBackgroundUrl,
                    layer3ImageURL = profileBackgroundUrl
                )
            )
            // If profileBackgroundUrl is also null here, all four image slots in the profile are
            // null.
            Log.d("HomeScreen", "No shop data, using profile_background_url: ${profileBackgroundUrl != null}")
        }
    }
    
}
