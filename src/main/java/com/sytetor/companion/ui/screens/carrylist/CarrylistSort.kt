/*
 * Orderings offered for the carrylist: by date, shows or detection.
 */
package com.sytetor.companion.ui.screens.carrylist

enum class CarrylistSort {
    DATE,
    SHOWS,
    DETECTION
}
