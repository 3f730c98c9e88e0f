/*
 * Draws the sort and filter controls for a carrylist as one column: a full-width segmented row of
 * sort options above a horizontally scrolling row of filter chips. Both controls read and write
 * MutableState objects owned by the caller. A tap only assigns a new enum value. The highlight
 * moves on the next recomposition, and any list code reading the same states reacts as well.
 * Nothing is remembered here, so the caller must keep the states alive across recompositions.
 */
package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.byMEGreen
import com.sytetor.companion.ui.theme.byMEPurple

/**
 * Declared as an operator invoke extension on LazyItemScope, so code inside a lazy item block can
 * call the scope itself with the two states.
 */
@Composable
operator fun LazyItemScope.invoke(
    selectedSort: MutableState<CarrylistSort>,
    selectedFilter: MutableState<CarrylistFilter>
) {
    Column {
        // Sort Toggle - Full width pill design
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(GlassColors.cardBackground)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Builds one segment per CarrylistSort entry, in declaration order. With weight 1f,
            // each segment gets an equal share of the width left after padding and spacing; three
            // sorts would each take a third.
            CarrylistSort.values().forEach { sort ->
                val isSelected = selectedSort.value == sort
                // Clipping comes before clickable so the touch ripple stays inside the 8dp rounded
                // corners. Unselected segments are transparent, so the card background shows
                // through them.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { selectedSort.value = sort },
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) byMEPurple else Color.Transparent
                ) {
                    CarrylistSortLabel(sort, isSelected)
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Filters Row - Scrollable
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Unlike the sort row, the chips are written out one by one rather than looped over
            // CarrylistFilter, so a filter value gets a chip only if it has a block here. The row
            // scrolls sideways when the chips are wider than the screen. Tapping the chip that is
            // already selected assigns the same value again, so the filter stays unchanged.
            FilterChip(
                selected = selectedFilter.value == CarrylistFilter.ALL,
                onClick = { selectedFilter.value = CarrylistFilter.ALL },
                label = { AllFilterLabel() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = byMEPurple,
                    selectedLabelColor = Color.White
                )
            )
            FilterChip(
                selected = selectedFilter.value == CarrylistFilter.SHOW_TRACKS,
                onClick = { selectedFilter.value = CarrylistFilter.SHOW_TRACKS },
                label = { ShowTracksFilterLabel() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFFFF6B6B),
                    selectedLabelColor = Color.White
                )
            )
            FilterChip(
                selected = selectedFilter.value == CarrylistFilter.CHANNEL,
                onClick = { selectedFilter.value = CarrylistFilter.CHANNEL },
                label = { ChannelFilterLabel() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFF9C27B0),
                    selectedLabelColor = Color.White
                )
            )
            // OWNED and FREE both use byMEGreen as their selected color, so those two chips differ
            // only by their label when selected.
            FilterChip(
                selected = selectedFilter.value == CarrylistFilter.OWNED,
                onClick = { selectedFilter.value = CarrylistFilter.OWNED },
                label = { OwnedFilterLabel() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = byMEGreen,
                    selectedLabelColor = Color.White
                )
            )
            FilterChip(
                selected = selectedFilter.value == CarrylistFilter.FREE,
                onClick = { selectedFilter.value = CarrylistFilter.FREE },
                label = { FreeFilterLabel() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = byMEGreen,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}
