/*
 * Draws the heading for the shows list from the selected-tab index. The title text depends on the
 * index. It is orange for the past tab and purple otherwise. A faded subtitle appears only on the
 * past tab.
 */
package com.sytetor.companion.ui.screens.shows

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytetor.companion.ui.theme.ByMEPurple

@Composable
internal fun LazyItemScope.SectionTitleItem(selectedTab: androidx.compose.runtime.MutableState<Int>) {
    // Tabs: LIVE NOW (0), UPCOMING (1), PAST EVENTS (2)
    Text(
        text = when (selectedTab.value) {
            // Any index other than 0 or 1 falls to Past Events. So an index of 3 gets that title
            // in purple with no subtitle, since color and subtitle both test for exactly 2.
            0 -> "Live Now"
            1 -> "Upcoming Events"
            else -> "Past Events"
        },
        modifier = Modifier.padding(bottom = 8.dp),
        color = if (selectedTab.value == 2) Color(0xFFFF9800) else ByMEPurple,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )

    if (selectedTab.value == 2) {
        Text(
            text = "Previously aired shows and releases",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp
        )
    }
}
