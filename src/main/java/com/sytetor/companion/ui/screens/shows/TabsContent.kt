/*
 * Lays out three tabs for indexes 0, 1 and 2. Each tab shows as selected when selectedTab equals
 * its own index, and writes that index on click. The shared state then recomposes every tab.
 */
package com.sytetor.companion.ui.screens.shows

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable

@Composable
internal fun TabsContent(
    selectedTab: androidx.compose.runtime.MutableState<Int>,
    liveShows: androidx.compose.runtime.MutableState<List<Show>>,
    upcomingShows: androidx.compose.runtime.MutableState<List<Show>>
) {
    // Tabs: LIVE NOW (0), UPCOMING (1), PAST EVENTS (2)
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { LiveTabLabel(liveShows = liveShows) }
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { UpcomingTabLabel(upcomingShows = upcomingShows) }
    )
    // Unlike the live and upcoming labels, the past label receives no show list.
    Tab(
        selected = selectedTab.value == 2,
        onClick = { selectedTab.value = 2 },
        text = { PastTabLabel() }
    )
}
