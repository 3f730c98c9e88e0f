/*
 * Renders a horizontally scrollable row of six filter chips that all read and write one shared
 * MutableState<String?>. Each chip is shown as selected when the state equals its lowercase key,
 * or null for All. Clicking a chip writes that key, so at most one chip is selected at any time,
 * and recomposition moves the highlight to it.
 */
package com.sytetor.companion.ui.screens.ondevice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sytetor.companion.ui.theme.ByMEPurple

/** Row of type filter chips: All / Single / EP / Album / Mix / Promo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.FilterChipRowContent(
    selectedTypeFilter: MutableState<String?>
) {
    // The row scrolls sideways when the chips are wider than the screen. rememberScrollState keeps
    // the scroll position across recompositions, and spacedBy puts an 8.dp gap between
    // neighbouring chips.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In the All chip, null means no type filter, so tapping it clears any key. Tapping an
        // already selected chip writes the same value again and does not deselect it, which leaves
        // All as the only way back to null.
        FilterChip(
            selected = selectedTypeFilter.value == null,
            onClick = { selectedTypeFilter.value = null },
            label = { Text("All") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = ByMEPurple,
                selectedLabelColor = Color.White
            )
        )
        // Keys are compared with exact string equality. A state value such as "Single" or "EP"
        // therefore matches no chip, and the row shows nothing selected. This chip uses the same
        // selected colour as All.
        FilterChip(
            selected = selectedTypeFilter.value == "single",
            onClick = { selectedTypeFilter.value = "single" },
            label = { Text("Single") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = ByMEPurple,
                selectedLabelColor = Color.White
            )
        )
        // From here on, each chip has its own selected container colour, while the selected label
        // stays white on every chip.
        FilterChip(
            selected = selectedTypeFilter.value == "ep",
            onClick = { selectedTypeFilter.value = "ep" },
            label = { Text("EP") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Color(0xFFFF9800),
                selectedLabelColor = Color.White
            )
        )
        FilterChip(
            selected = selectedTypeFilter.value == "album",
            onClick = { selectedTypeFilter.value = "album" },
            label = { Text("Album") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Color(0xFF9C27B0),
                selectedLabelColor = Color.White
            )
        )
        FilterChip(
            selected = selectedTypeFilter.value == "mix",
            onClick = { selectedTypeFilter.value = "mix" },
            label = { Text("Mix") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Color(0xFF2196F3),
                selectedLabelColor = Color.White
            )
        )
        FilterChip(
            selected = selectedTypeFilter.value == "promo",
            onClick = { selectedTypeFilter.value = "promo" },
            label = { Text("Promo") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Color(0xFFE91E63),
                selectedLabelColor = Color.White
            )
        )
    }
}
