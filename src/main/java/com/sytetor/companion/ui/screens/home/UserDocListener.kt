/*
 * Handles the signed-in user's own document: reads a display name, the byME_ID and a profile
 * background URL, stores the ID, then fetches the nested profile/shop document to complete the
 * UserProfile. ProfileLoadSuccessListener handles a successful fetch, while a failed fetch builds
 * the same fallback that listener uses when no shop document exists.
 */
package com.sytetor.companion.ui.screens.home

import android.util.Log
import androidx.compose.runtime.MutableState
import com.sytetor.companion.data.models.UserProfile
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class UserDocListener(
    private val firestore: FirebaseFirestore,
    private val user: FirebaseUser,
    private val userBymeId: MutableState<String?>,
    private val userProfile: MutableState<UserProfile?>
) : (DocumentSnapshot) -> Unit {
    override fun invoke(userDoc: DocumentSnapshot) {
        // If the user document does not exist, no state is set and no shop fetch starts. The
        // display name tries displayName, then username, and finally the literal "User".
        if (userDoc.exists()) {
            // Get displayName
            val displayName = userDoc.getString("displayName") ?: userDoc.getString("username") ?: "User"
            
            // Get byME_ID
            val bymeIdFromDb = userDoc.getString("byME_ID") ?: userDoc.getString("byme_ID")
            // The ID is stored before the shop fetch begins, and it is null when neither spelling
            // of the field is present.
            setUserBymeId(userBymeId, bymeIdFromDb)
            
            // Get profile_background_url from USERS/{uid} document
            val profileBackgroundUrl = userDoc.getString("profile_background_url")
            
            Log.d("HomeScreen", "✅ Loaded byME_ID: $bymeIdFromDb, displayName: $displayName")
            // The URL logged here is passed on to the shop step, where it overrides every shop
            // image URL.
            Log.d("HomeScreen", "✅ Profile background URL: $profileBackgroundUrl")
            
            // Now check the shop profile as fallback or for shop name
            firestore.collection("USERS")
                .document(user.uid)
                .collection("profile")
                .document("shop")
                .get()
                .addOnSuccessListener(ProfileLoadSuccessListener(displayName, user, profileBackgroundUrl, userProfile))
                .addOnFailureListener { e ->
                    Log.e("HomeScreen", "Failed to load shop data: ${e.message}")
                    // Fallback to displayName only, but still use profile_background_url if available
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
                }
        }
    }
}
