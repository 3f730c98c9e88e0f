/*
 * Wraps Firebase Auth, Firestore and callable Cloud Functions into one repository for accounts,
 * wallet balance, carrylist, wishlist, transactions, purchases and music lookups. Nearly every
 * user-scoped method first resolves the signed-in uid through getCurrentUserId and reads or writes
 * under USERS/{uid}. Live views are callbackFlows around Firestore snapshot listeners, each
 * mapping raw document maps into Track or model objects with defaults for missing fields.
 * Purchases go through a server function, and checkAndUnlockTracks later moves items whose unlock
 * time has passed from purchasedItems into carrylist, where getCarrylist picks them up.
 */
package com.sytetor.companion.data.repository

import com.sytetor.companion.data.models.BankDetails
import com.sytetor.companion.data.models.ByMEConstants
import com.sytetor.companion.data.models.Show
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.data.models.TrackStatus
import com.sytetor.companion.data.models.Transaction
import com.sytetor.companion.data.models.TransactionStatus
import com.sytetor.companion.data.models.User
import com.sytetor.companion.data.models.daysUntil
import com.sytetor.companion.data.models.millisOf
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own beyond the three injected Firebase clients, so every read goes back to
 * Auth or Firestore.
 */
class FirebaseRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val functions: FirebaseFunctions
) {

    /**
     * Returns null when nobody is signed in; the callers below either throw "User not logged in"
     * or, in getUserProfile, return null.
     */
    fun getCurrentUserId(): String? = auth.currentUser?.uid

    // ==================== Authentication ====================

    suspend fun createUser(email: String, password: String): String {
        // await() turns the Task into a suspending call and rethrows its failure, so a rejected
        // email or password ends createUser here before any Firestore write.
        val result = auth.createUserWithEmailAndPassword(email, password).await()
        val userId = result.user?.uid ?: throw Exception("User creation failed")

        // Create user document in Firestore
        val user = User(
            userId = userId,
            username = email.substringBefore("@"),
            email = email,
            createdAt = Timestamp.now()
        )
        // The user document is keyed by the auth uid, the same id every other method uses to find
        // USERS/{uid}.
        firestore.collection("USERS").document(userId).set(user).await()

        // Initialize wallet
        firestore.collection("USERS").document(userId)
            .collection("wallet").document("balance")
            .set(mapOf(
                "balance" to 0.0,
                "pendingBalance" to 0.0,
                "lastUpdated" to Timestamp.now()
            )).await()

        // Both Firestore writes have been awaited by this point, so the returned uid already has
        // its profile and wallet documents.
        return userId
    }

    suspend fun signIn(email: String, password: String): String {
        val result = auth.signInWithEmailAndPassword(email, password).await()
        // A missing user on a completed sign-in is reported as a plain Exception rather than a
        // null id.
        return result.user?.uid ?: throw Exception("Sign in failed")
    }

    fun signOut() {
        auth.signOut()
    }

    // ==================== Wallet ====================

    fun getWalletBalance(): Flow<Double> = callbackFlow {
        // Throwing inside callbackFlow fails the flow, so a collector sees this exception instead
        // of an empty or zero balance.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        // The balance is whole cents on the user document, where purchases and the backend keep it.
        val listener = firestore.collection("USERS").document(userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Closing with the error ends the flow and delivers the exception to the
                    // collector; the return stops the null snapshot from being read.
                    close(error)
                    return@addSnapshotListener
                }
                // Cents become currency units by dividing by 100.0, e.g. 12345 becomes 123.45; a
                // missing field or missing document reads as 0.0.
                val balance = (snapshot?.getLong("wallet_balance") ?: 0L) / 100.0
                // trySend does not suspend inside the listener callback; each later change to the
                // user document emits a fresh balance.
                trySend(balance)
            }

        // awaitClose keeps the flow open until the collector cancels or close() runs, then invokes
        // the given handler once.
        awaitClose(WalletBalanceRemover(listener))
    }

    suspend fun addFundsToWallet(amount: Double, checkoutId: String) {
        val data = hashMapOf(
            "amount" to amount,
            "currency" to "ZAR",
            "checkoutId" to checkoutId
        )
        // Only the server function is asked to act; nothing is written to Firestore here and the
        // call's result is not used.
        functions.getHttpsCallable("createPeachCheckout").call(data).await()
    }

    // ==================== Carrylist ====================

    fun getCarrylist(): Flow<List<Track>> = callbackFlow {
        // Same signed-in check as the wallet flow: no user means the flow fails immediately.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        val listener = firestore.collection("USERS").document(userId)
            .collection("carrylist")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                val tracks = snapshot?.documents?.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null

                    // A stored "type" wins; otherwise the shape of the document decides through
                    // detectMusicType.
                    val type = data["type"] as? String ?: detectMusicType(data)

                    // Missing fields fall back to defaults such as "Unknown", "All" and a price of
                    // 50.0, so a sparse document still yields a Track.
                    Track(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artistName = data["artist"] as? String ?: data["artistName"] as? String ?: "Unknown Artist",
                        artistId = data["artistId"] as? String ?: "",
                        type = type,
                        totalTracks = if (type == "ep" || type == "album") {
                            (data["totalTracks"] as? Long)?.toInt() ?: (data["tracks"] as? List<*>)?.size ?: 1
                        } else 1,
                        tracks = if (type == "ep" || type == "album") {
                            data["tracks"] as? List<Map<String, Any>>
                        } else null,
                        imageURL = data["imageURL"] as? String,
                        audioURL = data["audioURL"] as? String,
                        price = (data["price"] as? Number)?.toDouble() ?: 50.0,
                        genre = data["genre"] as? String ?: "All",
                        status = TrackStatus.CARRYLIST_ACTIVE,
                        expiresAt = (data["expiresAt"] as? Number)?.toLong()
                    ).let { track ->
                        // Calculate daysRemaining
                        val expiresAt = track.expiresAt
                        // daysRemaining is filled only when expiresAt is present;
                        // checkAndUnlockTracks stores it as epoch milliseconds.
                        if (expiresAt != null) {
                            track.copy(daysRemaining = daysUntil(expiresAt))
                        } else track
                    }
                } ?: emptyList()

                // Every snapshot emits the full list again, so the collector always gets the whole
                // carrylist rather than a diff.
                trySend(tracks)
            }

        // The registered listener lives until this handler runs when collection stops.
        awaitClose(CarrylistRemover(listener))
    }

    // ==================== Wishlist ====================

    fun getWishlist(): Flow<List<Track>> = callbackFlow {
        // Mirrors getCarrylist, but reads the wishlist subcollection and also maps addedToWishlist
        // and source.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        val listener = firestore.collection("USERS").document(userId)
            .collection("wishlist")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // For an ep or album, totalTracks uses stored totalTracks, then the length of the
                // tracks list, then 1; an album with no count and four tracks gives 4.
                val tracks = snapshot?.documents?.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null

                    val type = data["type"] as? String ?: detectMusicType(data)

                    Track(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artistName = data["artist"] as? String ?: data["artistName"] as? String ?: "Unknown Artist",
                        artistId = data["artistId"] as? String ?: "",
                        type = type,
                        totalTracks = if (type == "ep" || type == "album") {
                            (data["totalTracks"] as? Long)?.toInt() ?: (data["tracks"] as? List<*>)?.size ?: 1
                        } else 1,
                        tracks = if (type == "ep" || type == "album") {
                            data["tracks"] as? List<Map<String, Any>>
                        } else null,
                        imageURL = data["imageURL"] as? String,
                        audioURL = data["audioURL"] as? String,
                        price = (data["price"] as? Number)?.toDouble() ?: 50.0,
                        genre = data["genre"] as? String ?: "All",
                        addedToWishlist = millisOf(data["addedToWishlist"]),
                        source = data["source"] as? String
                    )
                } ?: emptyList()

                // Emits the whole mapped wishlist on each change, or an empty list when the
                // snapshot is null.
                trySend(tracks)
            }

        // The flow stays registered until the collector stops and this handler runs.
        awaitClose(WishlistRemover(listener))
    }

    /**
     * Writes the Track under its own trackId, so adding the same track again overwrites the entry
     * and resets addedToWishlist.
     */
    suspend fun addToWishlist(track: Track) {
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        val data = hashMapOf(
            "title" to track.title,
            "artistName" to track.artistName,
            "artistId" to track.artistId,
            "price" to track.price,
            "type" to track.type,
            "totalTracks" to track.totalTracks,
            "tracks" to track.tracks,
            "imageURL" to track.imageURL,
            "audioURL" to track.audioURL,
            "genre" to track.genre,
            "addedToWishlist" to Timestamp.now(),
            "source" to "manual"
        )

        // set replaces the whole document rather than merging with an existing one.
        firestore.collection("USERS").document(userId)
            .collection("wishlist").document(track.trackId)
            .set(data).await()
    }

    /**
     * Stores raw track data received from another user, tagging it with source "detected" and that
     * user's id.
     */
    suspend fun addToWishlistFromDetection(trackData: Map<String, Any>, detectedFromUserId: String) {
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        // The copy leaves the caller's map unchanged; the puts below override any addedToWishlist,
        // source or detectedFromUser already in the data.
        val data = HashMap(trackData).apply {
            if (!containsKey("type")) {
                put("type", detectMusicType(this))
            }
            put("addedToWishlist", Timestamp.now())
            put("source", "detected")
            put("detectedFromUser", detectedFromUserId)
        }

        // The document id comes from the first of trackId, epId, albumId or mixId that is a
        // String, so a detected item lands on the same entry as a manual add of that id.
        val docId = trackData["trackId"] as? String
            ?: trackData["epId"] as? String
            ?: trackData["albumId"] as? String
            ?: trackData["mixId"] as? String
            ?: firestore.collection("USERS").document().id

        // With none of those ids present, document() above only generates a fresh random id, and
        // the entry is written here under it.
        firestore.collection("USERS").document(userId)
            .collection("wishlist").document(docId)
            .set(data).await()
    }

    /**
     * Deleting an id that is not in the wishlist completes without error in Firestore.
     */
    suspend fun removeFromWishlist(trackId: String) {
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")
        firestore.collection("USERS").document(userId)
            .collection("wishlist").document(trackId).delete().await()
    }

    // ==================== Transactions ====================

    fun getTransactions(limit: Int = 50): Flow<List<Transaction>> = callbackFlow {
        // Fails the flow at once when no user is signed in.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        // The OR filter returns transactions where the user is buyer or seller, newest first by
        // timestamp, capped at limit documents (50 by default).
        val listener = firestore.collection("transactions")
            .where(Filter.or(Filter.equalTo("buyerId", userId), Filter.equalTo("sellerId", userId)))
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(limit.toLong())
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // Documents that cannot become a Transaction are dropped; the Firestore document
                // id replaces whatever transactionId the stored fields held.
                val transactions = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(Transaction::class.java)?.copy(transactionId = doc.id)
                } ?: emptyList()

                trySend(transactions)
            }

        // Listener registration stays active until collection ends.
        awaitClose(TransactionsRemover(listener))
    }

    // ==================== Purchases ====================

    suspend fun purchaseTrack(track: Track, sellerId: String, showId: String? = null): Transaction {
        // The buyer is always the signed-in user; sellerId and the optional showId come from the
        // caller.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        val data = hashMapOf(
            "buyerId" to userId,
            "sellerId" to sellerId,
            "trackId" to track.trackId,
            "artistId" to track.artistId,
            "amount" to track.price,
            "showId" to showId,
            "type" to track.type,
            "totalTracks" to track.totalTracks
        )

        // The sale itself is done by the server function; this method only forwards the purchase
        // details and waits for its answer.
        val result = functions.getHttpsCallable("processPeerToPeerSale").call(data).await()
        // The response must be a map with a String transactionId, or these casts throw.
        val transactionData = result.data as Map<*, *>

        // Apart from the id, the returned Transaction is built locally: the split is the track
        // price times each ByMEConstants percentage, and status is set to COMPLETED.
        return Transaction(
            transactionId = transactionData["transactionId"] as String,
            buyerId = userId,
            sellerId = sellerId,
            artistId = track.artistId,
            trackId = track.trackId,
            amount = track.price,
            sellerEarnings = track.price * ByMEConstants.SELLER_PERCENTAGE,
            artistEarnings = track.price * ByMEConstants.ARTIST_PERCENTAGE,
            platformFee = track.price * ByMEConstants.PLATFORM_PERCENTAGE,
            status = TransactionStatus.COMPLETED
        )
    }

    // ==================== Background Tasks ====================

    suspend fun checkAndUnlockTracks() {
        // Intended to run without UI; it still throws when no user is signed in.
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")
        val now = Timestamp.now()

        // Selects every purchasedItems document whose unlocksAt is earlier than now, whatever its
        // status.
        val lockedTracks = firestore.collection("USERS").document(userId)
            .collection("purchasedItems")
            .whereLessThan("unlocksAt", now)
            .get().await()

        // Documents are handled one at a time; an exception stops the loop and leaves the rest for
        // a later run.
        for (doc in lockedTracks.documents) {
            val data = doc.data ?: continue

            // The carrylist copy keeps all purchase fields, sets it active and drops unlocksAt.
            val updateData = HashMap(data).apply {
                put("status", "active")
                put("addedToCarrylist", Timestamp.now())
                // expiresAt is 42 days from now in epoch milliseconds, the Number that the
                // carrylist readers take it as.
                put("expiresAt", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(42))
                // 42 days is 3,628,800,000 ms added to the current time.
                remove("unlocksAt")
                if (!containsKey("type")) {
                    put("type", detectMusicType(this))
                }
            }

            // Writing to carrylist before deleting the purchase means a failed write leaves the
            // item locked rather than gone.
            firestore.collection("USERS").document(userId)
                .collection("carrylist").document(doc.id)
                .set(updateData).await()

            // Removing the purchasedItems document keeps the next run from moving the same item
            // again.
            doc.reference.delete().await()
        }
    }

    /**
     * Streams purchases still waiting to unlock, the counterpart of checkAndUnlockTracks.
     */
    fun getLockedTracks(): Flow<List<Track>> = callbackFlow {
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")

        // Only documents with status "purchased-locked" match; items that are already active or
        // have no status are excluded.
        val listener = firestore.collection("USERS").document(userId)
            .collection("purchasedItems")
            .whereEqualTo("status", "purchased-locked")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // Unlike the carrylist, totalTracks here uses only the stored count, falling back
                // to 1.
                val tracks = snapshot?.documents?.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    val type = data["type"] as? String ?: detectMusicType(data)

                    Track(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artistName = data["artistName"] as? String ?: "Unknown",
                        type = type,
                        totalTracks = if (type == "ep" || type == "album") {
                            (data["totalTracks"] as? Long)?.toInt() ?: 1
                        } else 1,
                        status = TrackStatus.PURCHASED_LOCKED
                    )
                } ?: emptyList()

                trySend(tracks)
            }

        // The listener remains until the collector cancels.
        awaitClose(LockedTracksRemover(listener))
    }

    // ==================== Profile ====================

    suspend fun updateBankDetails(bankDetails: BankDetails) {
        val userId = getCurrentUserId() ?: throw Exception("User not logged in")
        // update writes only the bankDetails field and fails if the user document does not exist
        // yet.
        firestore.collection("USERS").document(userId)
            .update("bankDetails", bankDetails).await()
    }

    suspend fun getUserProfile(): User? {
        // Returns null, without throwing, when signed out.
        val userId = getCurrentUserId() ?: return null
        val snapshot = firestore.collection("USERS").document(userId).get().await()
        // toObject gives null when the user document is missing.
        return snapshot.toObject(User::class.java)
    }

    // ==================== Helpers ====================

    suspend fun loadAllUserMusic(userId: String): List<Track> {
        // Reads another user's catalogue by the given id, not necessarily the signed-in user.
        val allMusic = mutableListOf<Track>()

        // Each of the four subcollections is read in turn; results are appended in the order
        // tracks, eps, albums, mixes.
        listOf("tracks", "eps", "albums", "mixes").forEach { collection ->
            try {
                val snapshot = firestore.collection("USERS").document(userId)
                    .collection(collection).get().await()

                snapshot.documents.forEach { doc ->
                    val data = doc.data ?: return@forEach

                    // Fall back to the type implied by the collection name
                    val type = data["type"] as? String ?: when (collection) {
                        "tracks" -> "single"
                        "eps" -> "ep"
                        "albums" -> "album"
                        "mixes" -> "mix"
                        else -> "single"
                    }

                    // Tries "artist" before "artistName", as the carrylist reader does.
                    allMusic.add(Track(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artistName = data["artist"] as? String ?: data["artistName"] as? String ?: "Unknown",
                        type = type,
                        totalTracks = if (type == "ep" || type == "album") {
                            (data["totalTracks"] as? Long)?.toInt() ?: (data["tracks"] as? List<*>)?.size ?: 1
                        } else 1,
                        imageURL = data["imageURL"] as? String,
                        audioURL = data["audioURL"] as? String,
                        price = (data["price"] as? Number)?.toDouble() ?: 50.0
                    ))
                }
            } catch (e: Exception) {
                // A failed collection is printed and skipped, so the other collections still load
                // and the list may be partial.
                println("Error loading $collection: ${e.message}")
            }
        }

        return allMusic
    }

    /**
     * Prefix search across every collection group named tracks, eps, albums or mixes, at most 5
     * hits each and so at most 20 in total.
     */
    suspend fun searchTracks(query: String): List<Track> {
        val results = mutableListOf<Track>()

        // Unlike loadAllUserMusic there is no try/catch, so one failing query fails the whole
        // search.
        listOf("tracks", "eps", "albums", "mixes").forEach { collection ->
            val snapshot = firestore.collectionGroup(collection)
                .whereGreaterThanOrEqualTo("title", query)
                .whereLessThanOrEqualTo("title", query + "\uf8ff")
                .limit(5)
                .get().await()

            snapshot.documents.forEach { doc ->
                val data = doc.data ?: return@forEach
                // Fall back to the type implied by the collection name
                val type = data["type"] as? String ?: when (collection) {
                    "tracks" -> "single"
                    "eps" -> "ep"
                    "albums" -> "album"
                    "mixes" -> "mix"
                    else -> "single"
                }
                results.add(Track(
                    trackId = doc.id,
                    title = data["title"] as? String ?: "Unknown",
                    artistName = data["artistName"] as? String ?: "Unknown",
                    type = type,
                    totalTracks = if (type == "ep" || type == "album") {
                        (data["totalTracks"] as? Long)?.toInt() ?: 1
                    } else 1,
                    price = (data["price"] as? Number)?.toDouble() ?: 50.0
                ))
            }
        }

        // Results follow collection order, not relevance.
        return results
    }

    suspend fun getActiveShows(): List<Show> {
        val now = Timestamp.now()
        // A show counts as active when it started before now and ends after now.
        val snapshot = firestore.collection("shows")
            .whereGreaterThan("endTime", now)
            .whereLessThan("startTime", now)
            .get().await()

        // The document id overwrites showId in each mapped Show; unmappable documents are dropped.
        return snapshot.documents.mapNotNull { doc ->
            doc.toObject(Show::class.java)?.copy(showId = doc.id)
        }
    }

    /**
     * Infers a type from a document's shape when no type field is stored.
     */
    private fun detectMusicType(data: Map<String, Any>): String {
        data["type"]?.let { return it as String }

        // Checks run in order and the first match wins.
        return when {
            data["tracks"] as? List<*> != null && (data["tracks"] as? List<*>)?.isNotEmpty() == true -> {
                // Six or more entries in tracks makes an album, fewer an ep, e.g. 6 gives "album"
                // and 3 gives "ep"; an empty list falls through to the later checks.
                val trackCount = (data["tracks"] as? List<*>)?.size ?: 0
                if (trackCount >= 6) "album" else "ep"
            }
            // A mixName or mixedBy key marks a mix even without an isMix flag.
            data.containsKey("mixName") || data.containsKey("mixedBy") -> "mix"
            // Flags only count when they are exactly Boolean true; anything else ends up as
            // "single".
            data["isAlbum"] == true -> "album"
            data["isEP"] == true -> "ep"
            data["isMix"] == true -> "mix"
            else -> "single"
        }
    }
}
