// The app's callable backend, run in-process on the Firestore stand-in (see FirebaseFunctions.java).
// Wallet balances are whole cents in USERS/{uid}.wallet_balance. Peach is a billing service: its
// checkout and verification here are a plain stand-in that records the checkout and answers unpaid;
// nothing in the app or here marks a checkout paid.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.sytetor.companion.data.models.ByMEConstants;
import java.util.HashMap;
import java.util.Map;

final class Backend {
    private Backend() {}

    static Object call(String name, Object data) throws Exception {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        FirebaseUser caller = FirebaseAuth.getInstance().getCurrentUser();
        // A deployed callable's client sees the error kind through
        // FirebaseFunctionsException.getCode(); here it exists only as the text before the colon
        // in the message.
        if (caller == null) throw new FirebaseFunctionsException("UNAUTHENTICATED: sign in first");
        // The caller is whoever FirebaseAuth reports as signed in within this same process,
        // whereas a deployed callable takes the uid from the ID token sent with the request.
        String uid = caller.getUid();
        switch (name) {
            case "executePurchase":
                return executePurchase(uid, args);
            case "processPeerToPeerSale":
                return processPeerToPeerSale(uid, args);
            case "copyCarrylist":
                return copyCarrylist(uid, (String) args.get("sourceUserId"));
            case "createPeachCheckout":
                return createPeachCheckout(uid, args);
            case "verifyPeachPayment":
                return verifyPeachPayment((String) args.get("checkoutId"));
            default:
                throw new FirebaseFunctionsException("NOT_FOUND: no function named " + name);
        }
    }

    private static Map<String, Object> executePurchase(String buyerId, Map<?, ?> args) throws Exception {
        Map<?, ?> keyData = args.get("keyData") instanceof Map ? (Map<?, ?>) args.get("keyData") : new HashMap<>();
        long priceCents = number(keyData.get("priceCents")).longValue();
        String sellerId = (String) args.get("sellerId");
        // The buyer's key, in the shape the app writes for a free track.
        Map<String, Object> key = new HashMap<>();
        key.put("key_id", args.get("keyId"));
        key.put("title", keyData.get("title"));
        key.put("artist_name", keyData.get("artistName"));
        key.put("cover_url", keyData.get("coverUrl"));
        key.put("audio_url", keyData.get("audioUrl"));
        key.put("item_type", args.get("itemType"));
        key.put("price_cents", priceCents);
        key.put("original_artist_uid", keyData.get("artistUid"));
        key.put("label_uid", keyData.get("labelUid"));
        key.put("acquired_type", "purchase");
        key.put("acquired_at", FieldValue.serverTimestamp());
        key.put("purchased_from_uid", sellerId);
        key.put("can_sell", true);
        key.put("track_refs", keyData.get("trackRefs"));
        String transactionId = sale(buyerId, sellerId, (String) args.get("keyId"), (String) keyData.get("artistUid"), priceCents, key);
        Map<String, Object> result = new HashMap<>();
        result.put("success", transactionId != null);
        if (transactionId != null) result.put("transactionId", transactionId);
        else result.put("error", "Insufficient funds");
        return result;
    }

    private static Map<String, Object> processPeerToPeerSale(String uid, Map<?, ?> args) throws Exception {
        long cents = Math.round(number(args.get("amount")).doubleValue() * 100);
        String transactionId = sale(uid, (String) args.get("sellerId"), (String) args.get("trackId"),
                (String) args.get("artistId"), cents, null);
        if (transactionId == null) throw new FirebaseFunctionsException("FAILED_PRECONDITION: Insufficient funds");
        Map<String, Object> result = new HashMap<>();
        result.put("transactionId", transactionId);
        return result;
    }

    /**
     * Debits the buyer, credits the seller's share, records the sale and gives the buyer the key (when
     * one is given); null when funds fall short.
     */
    private static synchronized String sale(String buyerId, String sellerId, String trackId, String artistId,
                                            long priceCents, Map<String, Object> key) throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference buyer = db.collection("USERS").document(buyerId);
        Long balance = done(buyer.get()).getLong("wallet_balance");
        if ((balance == null ? 0L : balance) < priceCents) return null;
        double amount = priceCents / 100.0;
        WriteBatch batch = db.batch();
        batch.set(buyer, single("wallet_balance", FieldValue.increment(-priceCents)), SetOptions.merge());
        long sellerCents = Math.round(priceCents * ByMEConstants.SELLER_PERCENTAGE);
        if (sellerId != null && !sellerId.isEmpty()) {
            batch.set(db.collection("USERS").document(sellerId),
                    single("wallet_balance", FieldValue.increment(sellerCents)), SetOptions.merge());
        }
        DocumentReference record = db.collection("transactions").document();
        Map<String, Object> transaction = new HashMap<>();
        transaction.put("buyerId", buyerId);
        transaction.put("sellerId", sellerId == null ? "" : sellerId);
        transaction.put("artistId", artistId == null ? "" : artistId);
        transaction.put("trackId", trackId);
        transaction.put("amount", amount);
        transaction.put("sellerEarnings", sellerCents / 100.0);
        transaction.put("artistEarnings", amount * ByMEConstants.ARTIST_PERCENTAGE);
        transaction.put("platformFee", amount * ByMEConstants.PLATFORM_PERCENTAGE);
        transaction.put("timestamp", Timestamp.now());
        transaction.put("status", "COMPLETED");
        batch.set(record, transaction);
        if (key != null) batch.set(buyer.collection("owned_keys").document(trackId), key);
        done(batch.commit());
        return record.getId();
    }

    /** Copies every item of the source user's carrylist into the caller's. */
    private static Map<String, Object> copyCarrylist(String uid, String sourceUserId) throws Exception {
        if (sourceUserId == null || sourceUserId.isEmpty()) throw new FirebaseFunctionsException("INVALID_ARGUMENT: sourceUserId");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();
        int copied = 0;
        for (DocumentSnapshot doc : done(db.collection("USERS").document(sourceUserId).collection("carrylist").get()).getDocuments()) {
            Map<String, Object> item = doc.getData();
            item.put("copiedFrom", sourceUserId);
            batch.set(db.collection("USERS").document(uid).collection("carrylist").document(doc.getId()), item);
            copied++;
        }
        done(batch.commit());
        Map<String, Object> result = new HashMap<>();
        result.put("copiedCount", copied);
        return result;
    }

    private static Map<String, Object> createPeachCheckout(String uid, Map<?, ?> args) throws Exception {
        String checkoutId = (String) args.get("checkoutId");
        Map<String, Object> checkout = new HashMap<>();
        checkout.put("userId", uid);
        checkout.put("amount", number(args.get("amount")).doubleValue());
        checkout.put("currency", args.get("currency"));
        checkout.put("status", "pending");
        checkout.put("createdAt", Timestamp.now());
        done(FirebaseFirestore.getInstance().collection("peach_checkouts").document(checkoutId).set(checkout));
        return single("checkoutId", checkoutId);
    }

    /** Reports the recorded status of the checkout; this stand-in itself never records a payment. */
    private static Map<String, Object> verifyPeachPayment(String checkoutId) throws Exception {
        DocumentSnapshot checkout = done(FirebaseFirestore.getInstance().collection("peach_checkouts").document(checkoutId).get());
        return single("paid", "paid".equals(checkout.getString("status")));
    }

    /** The result of a finished stand-in task (they all finish at once). */
    private static <T> T done(Task<T> task) throws Exception {
        if (!task.isSuccessful()) throw task.getException();
        return task.getResult();
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : 0;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
