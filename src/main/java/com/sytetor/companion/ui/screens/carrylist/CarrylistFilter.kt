/*
 * Options for narrowing the carrylist by track source, ownership or price.
 */
package com.sytetor.companion.ui.screens.carrylist

enum class CarrylistFilter {
    ALL, SHOW_TRACKS, CHANNEL, OWNED, NOT_OWNED, FREE, PAID
}
