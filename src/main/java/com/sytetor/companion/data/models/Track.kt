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
    val downloadable: Boolean = false
) {
    /**
     * Display type for UI
     */
    fun getDisplayType(): String {
        return when (type) {
            "single" -> "SONG"
            "ep" -> "EP • $totalTracks TRACKS"
            "mix" -> "MIX"
            "album" -> "ALBUM • $totalTracks TRACKS"
            else -> "MUSIC"
        }
    }
    
    // Unknown types are shown upper-cased as they stand, unlike getDisplayType, which shows
    // "MUSIC".
    fun getShortType(): String {
        return when (type) {
            "single" -> "SONG"
            "ep" -> "EP"
            "mix" -> "MIX"
            "album" -> "ALBUM"
            else -> type.uppercase()
        }
    }
    
    val isCollection: Boolean get() = type == "ep" || type == "album"
    
    // Mixes and singles always count as one track, whatever totalTracks holds.
    val trackCount: Int get() = if (isCollection) totalTracks else 1
    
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
        // Prefers priceCents when it is positive; otherwise converts price, truncating toward zero
        // (e.g. price 12.999 gives 1299 cents). Negative values on both paths fall through to
        // "FREE".
        val cents = if (priceCents > 0) priceCents else (price * 100).toLong()
        // Whole units only, by integer division: 1299 cents shows as "R12", and 1 to 99 cents
        // shows as "R0", not "FREE".
        return if (cents > 0) "R${cents / 100}" else "FREE"
    }
    
    fun checkIsFree(): Boolean {
        // Any one condition is enough, so a track with price 10.0 but priceCents 0 counts as free
        // here, while getFormattedPrice still shows "R10".
        return isFree || price <= 0 || priceCents <= 0
    }
    
    fun getEffectiveKeyId(): String = keyId ?: trackId
    
    // sourceUserId is used only when sellerUid is null.
    fun getEffectiveSellerUid(): String? = sellerUid ?: sourceUserId
    
    fun getStatusDisplay(): String {
        // Only these four statuses get a label; any other status shows an empty string.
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
    
    fun getTrackAt(index: Int): Map<String, Any>? {
        // A negative index is not caught here and reaches the list lookup, which throws
        // IndexOutOfBoundsException.
        if (!isCollection || tracks == null || index >= tracks.size) return null
        return tracks[index]
    }
    
    fun getAllTrackTitles(): List<String> {
        if (!isCollection || tracks == null) return listOf(title)
        // Entries whose "title" is missing or not a String are dropped, so the result can be
        // shorter than totalTracks.
        return tracks.mapNotNull { it["title"] as? String }
    }
    
    // Writes artistName under both "artistName" and "artist_name", and keyId falls back to trackId
    // just as in getEffectiveKeyId. addedAt, addedToCarrylist, addedToWishlist, downloadable and
    // the radio attribution fields are not written.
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
