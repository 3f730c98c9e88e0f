/*
 * Renders the body of the carry list's sort-and-filter sheet and writes each choice straight into
 * MutableState holders that the caller owns, so a change shows up wherever those states are read.
 * The sort row and the genre row each set one state per chip tap, and the genre row appears only
 * when genres are supplied. A reset button appears only while filter, sort or genre differs from
 * its default of ALL, DATE or null. It restores all three and then closes the sheet through
 * showFilterSheet.
 */
package com.sytetor.companion.ui.screens.carrylist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sytetor.companion.ui.theme.byMEGreen
import com.sytetor.companion.ui.theme.byMEPurple
import com.sytetor.companion.ui.theme.textSecondary

/**
 * This composable keeps no state of its own apart from the rows' scroll positions, and it only
 * reads and writes the values of the states passed in.
 */
@Composable
internal fun ColumnScope.CarrylistSheetContent(
    availableGenres: List<String>,
    selectedFilter: MutableState<CarrylistFilter>,
    selectedSort: MutableState<CarrylistSort>,
    selectedGenre: MutableState<String?>,
    showFilterSheet: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Sort & Filter",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )

        Text("Sort by", style = MaterialTheme.typography.labelMedium, color = textSecondary)
        // The row scrolls sideways so chips wider than the sheet stay reachable, and a chip shows
        // as selected when the stored sort equals its enum value.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This list fixes the chip order and labels. A sort value missing here can't be chosen
            // from the sheet, but it still counts as non-default for the reset check.
            listOf(
                CarrylistSort.DATE to "Date",
                CarrylistSort.SHOWS to "Shows",
                CarrylistSort.DETECTION to "Detection"
            ).forEach { (sort, label) ->
                FilterChip(
                    selected = selectedSort.value == sort,
                    onClick = { selectedSort.value = sort },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = byMEPurple,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }

        // With no genres the whole section is hidden, including All. A genre chosen earlier still
        // shows the reset button.
        if (availableGenres.isNotEmpty()) {
            Text("Genre", style = MaterialTheme.typography.labelMedium, color = textSecondary)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // All stands for null, meaning no genre filter, and it is selected whenever the
                // state holds null.
                FilterChip(
                    selected = selectedGenre.value == null,
                    onClick = { selectedGenre.value = null },
                    label = { Text("All") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = byMEGreen,
                        selectedLabelColor = Color.White
                    )
                )
                // Selection compares strings, so duplicate names in availableGenres give chips
                // that light up together.
                availableGenres.forEach { genre ->
                    FilterChip(
                        selected = selectedGenre.value == genre,
                        onClick = { selectedGenre.value = genre },
                        label = { Text(genre) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = byMEGreen,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
        }

        // Any single departure from the defaults is enough to show the button. For example, sort
        // SHOWS with filter ALL and genre null still shows it.
        if (selectedFilter.value != CarrylistFilter.ALL || selectedSort.value != CarrylistSort.DATE || selectedGenre.value != null) {
            OutlinedButton(
                onClick = {
                    selectedFilter.value = CarrylistFilter.ALL
                    selectedSort.value = CarrylistSort.DATE
                    selectedGenre.value = null
                    showFilterSheet.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, textSecondary)
            ) {
                Text("Reset All", color = Color.White)
            }
        }

        // Adds empty space below the last control at the bottom of the sheet.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
