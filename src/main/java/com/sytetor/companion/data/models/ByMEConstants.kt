package com.sytetor.companion.data.models

object ByMEConstants {
    // BLE
    const val BLE_SERVICE_UUID = "byME-2025"

    // Track pricing
    const val TRACK_PRICE = 15.0

    // Revenue split — fixed percentages
    const val ARTIST_PERCENTAGE = 0.30
    /**
     * The three shares sum to 1.0; on one 15.0 track that is 4.50, 1.50 and 9.00.
     */
    const val SELLER_PERCENTAGE = 0.10
    const val PLATFORM_PERCENTAGE = 0.60

    // Withdrawal
    const val MINIMUM_BALANCE = 15.0
    /**
     * Withdrawal floor is separate from, and larger than, the 15.0 minimum balance.
     */
    const val MINIMUM_WITHDRAWAL = 100.0

    // Expiry
    const val EXPIRY_DAYS = 42

    // Peach Payments
    const val PEACH_ENTITY_ID = "YOUR_PEACH_ENTITY_ID"
}
