/*
 * Holds a profile record for Firestore, with optional image links, genre and location fields that
 * default to null.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

/**
 * updatedAt defaults to the moment the object is built, not to any stored time.
 */
data class UserProfile(
    val userId: String = "",
    val sellerName: String = "",
    val profileImageURL: String? = null,
    val shopImage: String? = null,
    val layer2ImageURL: String? = null,
    val layer3ImageURL: String? = null,
    val heroURL: String? = null,
    val genre: String? = null,
    val province: String? = null,
    val city: String? = null,
    val updatedAt: Timestamp = Timestamp.now()
)
