package com.sytetor.companion.data.models

// Extension function to convert Firestore data to Track
fun Map<String, Any?>.toTrack(): Track? {
    // Any exception while mapping, such as a non-String "type" or "trackType" reaching
    // detectTypeFromData's hard cast, makes the whole result null rather than a partial Track.
    return try {
        // Detect type from data
        val type = (this["type"] as? String) ?: detectTypeFromData(this)
        
        // Cache casted tracks for reuse
        val tracksArray = this["tracks"] as? List<*>
        
        // Price in rands - extract from price_cents or price field
        val priceCents = (this["price_cents"] as? Long) ?: 0L
        // price_cents only counts as a Long; an Int or Double value there falls through to the
        // "price" field instead.
        val price = if (priceCents > 0) {
            // Cents become rands by dividing by 100, so 5000 gives 50.0 and 1999 gives 19.99.
            priceCents / 100.0
        } else {
            (this["price"] as? Number)?.toDouble() ?: 0.0
        }
        
        // Calculate trackCount based on type
        val trackCount = when (type) {
            "ep", "album" -> {
                (this["totalTracks"] as? Long)?.toInt() ?: (this["track_count"] as? Long)?.toInt() ?: tracksArray?.size ?: 1
            }
            else -> 1
        }
        
        // Missing ids fall back to empty strings, and isFree is true whenever the derived price is
        // zero or less, whatever is_free says.
        Track(
            id = this["trackId"] as? String ?: "",
            keyId = this["key_id"] as? String,
            title = this["title"] as? String ?: "Unknown",
            artistName = this["artist"] as? String 
                ?: this["artistName"] as? String 
                ?: this["artist_name"] as? String 
                ?: "Unknown Artist",
            artistId = this["artistId"] as? String ?: "",
            type = type,
            trackCount = trackCount,
            tracks = tracksArray,
            imageURL = this["imageURL"] as? String ?: this["cover_url"] as? String,
            audioURL = this["audioURL"] as? String ?: this["audio_url"] as? String,
            videoURL = this["videoURL"] as? String ?: this["videoCoverURL"] as? String,
            genre = this["genre"] as? String ?: "All",
            duration = this["duration"] as? String,
            isrc = this["isrc"] as? String,
            price = price, // Price in rands
            priceCents = priceCents,
            isFree = this["is_free"] == true || price <= 0.0,
            uploadDate = (this["uploadDate"] as? Number)?.toLong(),
            expiresAt = (this["expiresAt"] as? Number)?.toLong(),
            sellerUid = this["seller_uid"] as? String,
            source = this["source"] as? String,
            sourceUserId = this["sourceUserId"] as? String
                ?: this["seller_uid"] as? String
                ?: this["copiedFrom"] as? String
                ?: this["detected_from"] as? String,
            channelId = this["channelId"] as? String,
            channelName = this["channelName"] as? String,
            original_artist_uid = this["original_artist_uid"] as? String,
            label_uid = this["label_uid"] as? String,
            owned = (this["owned"] as? Boolean) ?: false
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * Only reached when "type" is missing or not a String; a non-String "type" or "trackType" throws
 * here.
 */
private fun detectTypeFromData(data: Map<String, Any?>): String {
    // If type is explicitly set, return it
    data["type"]?.let { return it as String }
    data["trackType"]?.let { return it as String }

    // A non-empty tracks array determines EP or album
    (data["tracks"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { tracks ->
        return if (tracks.size >= 6) "album" else "ep"
    }

    // Fallback to other indicators
    return when {
        // The mere presence of these keys wins, even with a null value, and is checked before the
        // isAlbum and isEP flags.
        data.containsKey("mixName") || data.containsKey("mixedBy") -> "mix"
        data["isAlbum"] == true -> "album"
        data["isEP"] == true -> "ep"
        data["isMix"] == true -> "mix"
        else -> "single"
    }
}

// Helper to create dummy tracks for mock data
fun createMockTracks(): List<Track> {
    return listOf(
        Track(
            id = "1",
            title = "Summer Vibes",
            artistName = "DJ Cool",
            type = "single",
            price = 50.0, // Price in Rands
            priceCents = 5000L // 5000 cents = ZAR 50
        ),
        Track(
            id = "2",
            title = "Night Sessions EP",
            artistName = "Various Artists",
            type = "ep",
            price = 150.0, // Price in Rands
            priceCents = 15000L, // 15000 cents = ZAR 150
            trackCount = 4
        ),
        Track(
            id = "3",
            title = "The Journey",
            artistName = "The Band",
            type = "album",
            price = 250.0, // Price in Rands
            priceCents = 25000L, // 25000 cents = ZAR 250
            trackCount = 12
        ),
        Track(
            id = "4",
            title = "Club Mix Vol.1",
            artistName = "DJ Master",
            type = "mix",
            price = 0.0, // Free track
            priceCents = 0L, // 0 cents = FREE
            isFree = true
        )
    )
}
