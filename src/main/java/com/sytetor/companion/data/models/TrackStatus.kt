/*
 * Names the five states a track can be in.
 */
package com.sytetor.companion.data.models

enum class TrackStatus {
    ACTIVE,
    CARRYLIST_ACTIVE,
    PURCHASED_LOCKED,
    EXPIRED,
    PENDING
}
