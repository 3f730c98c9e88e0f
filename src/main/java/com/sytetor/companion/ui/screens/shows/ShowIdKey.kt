/*
 * Keys each show by showId, so repeated showIds give repeated keys.
 */
package com.sytetor.companion.ui.screens.shows

internal val ShowIdKey: (Show) -> Any = { show -> show.showId }
