/*
 * Holds one show's listing data and derives two display labels from its millisecond start and end
 * times: the show's length and, for past shows, how long ago it ended.
 */
package com.sytetor.companion.ui.screens.shows

data class Show(
    val showId: String = "",
    val title: String = "",
    val artistName: String = "",
    val artistId: String = "",
    val imageURL: String? = null,
    val venue: String = "",
    val location: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val isLive: Boolean = false,
    val isUpcoming: Boolean = false,
    val isPast: Boolean = false,
    val distanceMeters: Float? = null,
    val carrylistCount: Int = 0,
    val genre: String = "",
    val trackCount: Int = 0,
) {
    val durationText: String
        get() {
            // Splits the span into whole hours and leftover minutes and drops a zero part, so
            // 5,400,000 ms gives "1h 30m", 7,200,000 gives "2h", and under a minute gives "0m".
            val ms = endTime - startTime
            val hours = ms / 3_600_000
            val minutes = (ms % 3_600_000) / 60_000
            return if (hours > 0 && minutes > 0) "${hours}h ${minutes}m"
            else if (hours > 0) "${hours}h"
            else "${minutes}m"
        }

    val endedAgoText: String
        get() {
            // Returns empty text unless the show is past and has an end time.
            if (!isPast || endTime == 0L) return ""
            val now = System.currentTimeMillis()
            val diffMs = now - endTime
            val hours = diffMs / 3_600_000
            val minutes = (diffMs % 3_600_000) / 60_000
            return when {
                // From a day on, only whole days show, so 50 hours gives "Ended 2d ago".
                hours >= 24 -> {
                    val days = hours / 24
                    "Ended ${days}d ago"
                }
                hours > 0 -> "Ended ${hours}h ago"
                minutes > 0 -> "Ended ${minutes}m ago"
                else -> "Just ended"
            }
        }
}
