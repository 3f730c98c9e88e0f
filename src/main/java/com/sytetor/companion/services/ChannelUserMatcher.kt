package com.sytetor.companion.services

/** Matches a nearby user by channel id for BLEService.autoDetectChannelAtShow. */
internal class ChannelUserMatcher(private val channelId: String) : (BLEService.NearbyUser) -> Boolean {
    /**
     * Exact, case-sensitive comparison of the nearby user's id against the channel id.
     */
    override fun invoke(user: BLEService.NearbyUser): Boolean = user.userId == channelId
}
