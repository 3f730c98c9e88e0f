/*
 * Models a catalogue item that may be a single, EP, mix or album, together with its price, status,
 * seller and attribution fields. Derived getters turn the type string into labels, icons and
 * colours. toFirebaseMap writes an item out as a map, storing some values under both camelCase and
 * snake_case keys. Map.toTrack reads such maps back: it accepts several alternate key names, falls
 * back to detectTypeFromData when no type string is stored, and returns null on any failure.
 * millisOf and daysUntil convert stored times, and createMockTracks builds sample items.
 */
package com.sytetor.companion.data.models

/**
 * BYME Track Model
 */
data class Track(
    val trackId: String = "",
    val keyId: String? = null,           // Firebase key
    val title: String = "",
    val artistName: String = "",
    val artistId: String = "",
    val type: String = "single",         // single, ep, mix, album
    val totalTracks: Int = 1,            // Number of tracks in a collection
    val tracks: List<Map<String, Any>>? = null,  // Track data for collections
    val imageURL: String? = null,
    val audioURL: String? = null,
    val videoURL: String? = null,
    val genre: String = "All",
    val duration: String? = null,
    val isrc: String? = null,
    
    // Pricing
    val price: Double = 0.0,
    val priceCents: Long = 0,
    val isFree: Boolean = false,
    
    // Status and timing
    val status: TrackStatus = TrackStatus.ACTIVE,
    val uploadDate: Long? = null,
    val addedAt: Long? = null,
    val expiresAt: Long? = null,
    val addedToCarrylist: Long? = null,
    val addedToWishlist: Long? = null,
    val daysRemaining: Int = 999,
    
    // Seller info
    val sellerUid: String? = null,
    val source: String? = null,
    val sourceUserId: String? = null,
    val sourceName: String? = null,
    
    // Radio show attribution
    val trackSource: String? = null,
    val showId: String? = null,
    val showName: String? = null,
    val detectedFrom: String? = null,
    val detectedFromBymeId: String? = null,
    
    // User context
    val channelId: String? = null,
    val channelName: String? = null,
    
    // Label info
    val originalArtistUid: String? = null,
    val labelUid: String? = null,
    
    val owned: Boolean = false,
    val downloadable: Boolean = false,
    val videoGeometryJSON: String? = null
) {
    /**
     * Display type for UI
     */
    fun getDisplayType(): String {
        // EP and album labels embed totalTracks, so an EP with 4 tracks reads "EP • 4 TRACKS".
        // Unknown types become "MUSIC", unlike getShortType, which echoes the type itself.
        return when (type) {
            "single" -> "SONG"
            "ep" -> "EP • $totalTracks TRACKS"
            "mix" -> "MIX"
            "album" -> "ALBUM • $totalTracks TRACKS"
            else -> "MUSIC"
        }
    }
    
    fun getShortType(): String {
        // An unrecognised type is uppercased as it stands, so a type of "remix" gives "REMIX"
        // rather than a generic label.
        return when (type) {
            "single" -> "SONG"
            "ep" -> "EP"
            "mix" -> "MIX"
            "album" -> "ALBUM"
            else -> type.uppercase()
        }
    }
    
    // Only ep and album count as collections, so a mix is treated like a single by trackCount,
    // getTrackAt and getAllTrackTitles.
    val isCollection: Boolean get() = type == "ep" || type == "album"

    // Without the renamed getter, the JVM getter for shortType would be getShortType(), which
    // clashes with the method of that name above.
    @get:JvmName("shortTypeValue")
    val shortType: String get() = getShortType()

    // Its JVM getter is getFormattedTypeName(), which no method declares, so no rename is needed
    // here.
    val formattedTypeName: String get() = getDisplayType()

    // The renamed getter avoids a JVM signature clash with the getFormattedPrice() method.
    @get:JvmName("formattedPriceValue")
    val formattedPrice: String get() = getFormattedPrice()
    
    // Singles and mixes report 1 even if totalTracks holds a larger number.
    val trackCount: Int get() = if (isCollection) totalTracks else 1
    
    // Unknown types share the single's icon.
    fun getTypeIcon(): String {
        return when (type) {
            "single" -> "🎵"
            "ep" -> "💿"
            "mix" -> "🎧"
            "album" -> "💽"
            else -> "🎵"
        }
    }
    
    fun getBadgeColor(): String {
        return when (type) {
            "single" -> "green"
            "ep" -> "blue"
            "mix" -> "purple"
            "album" -> "orange"
            else -> "gray"
        }
    }
    
    fun isExpired(): Boolean {
        return false
    }
    
    fun getFormattedPrice(): String {
        // priceCents wins when positive; otherwise price is scaled and truncated. Integer division
        // then drops the cents, so price 12.5 gives 1250 cents and shows "R12".
        val cents = if (priceCents > 0) priceCents else (price * 100).toLong()
        return if (cents > 0) "R${cents / 100}" else "FREE"
    }
    
    fun checkIsFree(): Boolean {
        // A positive price or priceCents makes a track paid unless isFree says otherwise, so a
        // track with price 10.0 but priceCents 0 is paid here, as getFormattedPrice shows "R10".
        return isFree || (price <= 0 && priceCents <= 0)
    }
    
    // Uses the same fallback that toFirebaseMap applies when writing key_id.
    fun getEffectiveKeyId(): String = keyId ?: trackId
    
    // Falls back to sourceUserId, which toTrack itself may have filled from seller_uid, copiedFrom
    // or detected_from.
    fun getEffectiveSellerUid(): String? = sellerUid ?: sourceUserId
    
    // Any other TrackStatus value yields an empty string.
    fun getStatusDisplay(): String {
        return when (status) {
            TrackStatus.ACTIVE -> "Active"
            TrackStatus.CARRYLIST_ACTIVE -> "In Carrylist"
            TrackStatus.PURCHASED_LOCKED -> "Locked"
            TrackStatus.EXPIRED -> "Expired"
            else -> ""
        }
    }
    
    fun toDisplayString(): String {
        return when (type) {
            "single" -> "$title - $artistName"
            "ep" -> "EP: $title ($totalTracks tracks) - $artistName"
            "mix" -> "MIX: $title by $artistName"
            "album" -> "ALBUM: $title ($totalTracks tracks) - $artistName"
            else -> "$title - $artistName"
        }
    }
    
    // Returns null for a non-collection, for a missing list, or for an index at or past the end of
    // the list.
    fun getTrackAt(index: Int): Map<String, Any>? {
        if (!isCollection || tracks == null || index >= tracks.size) return null
        return tracks[index]
    }
    
    fun getAllTrackTitles(): List<String> {
        // A non-collection gives a one-element list holding its own title. Entries without a
        // string title are dropped, so the result can be shorter than totalTracks.
        if (!isCollection || tracks == null) return listOf(title)
        return tracks.mapNotNull { it["title"] as? String }
    }
    
    // artistName is written under both artistName and artist_name. status is stored as the enum
    // name. Fields not listed here, such as addedAt, showId or downloadable, are not written, and
    // toTrack does not read them either.
    fun toFirebaseMap(): HashMap<String, Any?> {
        return hashMapOf(
            "trackId" to trackId,
            "key_id" to (keyId ?: trackId),
            "title" to title,
            "artistName" to artistName,
            "artist_name" to artistName,
            "artistId" to artistId,
            "type" to type,
            "totalTracks" to totalTracks,
            "tracks" to tracks,
            "imageURL" to imageURL,
            "audioURL" to audioURL,
            "videoURL" to videoURL,
            "genre" to genre,
            "duration" to duration,
            "isrc" to isrc,
            "price" to price,
            "price_cents" to priceCents,
            "is_free" to isFree,
            "status" to status.name,
            "uploadDate" to uploadDate,
            "expiresAt" to expiresAt,
            "daysRemaining" to daysRemaining,
            "seller_uid" to sellerUid,
            "source" to source,
            "sourceUserId" to sourceUserId,
            "original_artist_uid" to originalArtistUid,
            "label_uid" to labelUid,
            "channelId" to channelId,
            "channelName" to channelName,
            "owned" to owned
        )
    }
}

// Extension function to convert Firestore data to Track
fun Map<String, Any?>.toTrack(): Track? {
    // The tracks cast is unchecked, so element types are not verified. A non-string "type" value
    // reaches detectTypeFromData, whose cast throws, and the whole conversion then returns null.
    return try {
        // Detect type from data
        val type = (this["type"] as? String) ?: detectTypeFromData(this)
        
        // Cache casted tracks for reuse
        val tracksArray = this["tracks"] as? List<*>
        
        // Price in rands - extract from price_cents or price field
        val priceCents = (this["price_cents"] as? Long) ?: 0L
        // price_cents is read only when it is a Long: 5000 gives price 50.0. An Int or a missing
        // value leaves priceCents at 0 and falls back to the numeric "price" field.
        val price = if (priceCents > 0) {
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
        
        // For collections, totalTracks prefers totalTracks, then track_count (both only as Long),
        // then the size of the tracks list, then 1. status is not read, so it stays ACTIVE. isFree
        // is true whenever price comes out at 0 or below, so a map with no price at all yields a
        // free track.
        Track(
            trackId = this["trackId"] as? String ?: "",
            keyId = this["key_id"] as? String,
            title = this["title"] as? String ?: "Unknown",
            artistName = this["artist"] as? String 
                ?: this["artistName"] as? String 
                ?: this["artist_name"] as? String 
                ?: "Unknown Artist",
            artistId = this["artistId"] as? String ?: "",
            type = type,
            totalTracks = trackCount,
            tracks = tracksArray as? List<Map<String, Any>>,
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
            originalArtistUid = this["original_artist_uid"] as? String,
            labelUid = this["label_uid"] as? String,
            owned = (this["owned"] as? Boolean) ?: false
        )
    } catch (e: Exception) {
        // Any exception thrown while converting gives null instead of propagating, so callers get
        // null for a malformed record.
        null
    }
}

/** A stored time (a Timestamp, or epoch milliseconds as a number) in epoch milliseconds; else null. */
fun millisOf(value: Any?): Long? = when (value) {
    is com.google.firebase.Timestamp -> value.toDate().time
    is Number -> value.toLong()
    else -> null
}

/**
 * Whole days from now to an expiry in epoch milliseconds. toDays truncates toward zero, so 1.9 days
 * left shows as 1, and anything under a day, or already past expiry, shows as 0.
 */
fun daysUntil(expiresAt: Long): Int =
    maxOf(java.util.concurrent.TimeUnit.MILLISECONDS.toDays(expiresAt - System.currentTimeMillis()).toInt(), 0)

/**
 * The first two checks return a stored type or trackType as is, and throw if it is not a String.
 * Otherwise a tracks list of 6 or more entries means album and 1 to 5 entries means ep; an empty
 * list falls through to the flag checks.
 */
private fun detectTypeFromData(data: Map<String, Any?>): String {
    // If type is explicitly set, return it
    data["type"]?.let { return it as String }
    // This is reached only when "type" is absent or null.
    data["trackType"]?.let { return it as String }

    // A non-empty tracks array determines EP or album
    (data["tracks"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { tracks ->
        return if (tracks.size >= 6) "album" else "ep"
    }

    // Fallback to other indicators
    return when {
        // Only key presence is tested, so a mixName key holding null still means mix. This case is
        // checked before the isAlbum flag, so it wins over it.
        data.containsKey("mixName") || data.containsKey("mixedBy") -> "mix"
        data["isAlbum"] == true -> "album"
        data["isEP"] == true -> "ep"
        data["isMix"] == true -> "mix"
        else -> "single"
    }
}

// Helper to create dummy tracks for mock data
fun createMockTracks(): List<Track> {
    // Each paid sample sets price and priceCents to agree, so getFormattedPrice shows "R50" for
    // 5000 cents. The free mix sets isFree alongside zero prices, so checkIsFree holds either way.
    return listOf(
        Track(
            trackId = "1",
            title = "Summer Vibes",
            artistName = "DJ Cool",
            type = "single",
            price = 50.0, // Price in Rands
            priceCents = 5000L // 5000 cents = ZAR 50
        ),
        Track(
            trackId = "2",
            title = "Night Sessions EP",
            artistName = "Various Artists",
            type = "ep",
            price = 150.0, // Price in Rands
            priceCents = 15000L, // 15000 cents = ZAR 150
            totalTracks = 4
        ),
        Track(
            trackId = "3",
            title = "The Journey",
            artistName = "The Band",
            type = "album",
            price = 250.0, // Price in Rands
            priceCents = 25000L, // 25000 cents = ZAR 250
            totalTracks = 12
        ),
        Track(
            trackId = "4",
            title = "Club Mix Vol.1",
            artistName = "DJ Master",
            type = "mix",
            price = 0.0, // Free track
            priceCents = 0L, // 0 cents = FREE
            isFree = true
        )
    )
}
