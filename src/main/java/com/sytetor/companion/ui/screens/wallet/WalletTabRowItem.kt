/*
 * Draws three tabs whose selection lives in a caller-owned MutableState<Int>. Clicking a tab
 * writes its index there, so any other composable reading the same state switches its content to
 * match.
 */
package com.sytetor.companion.ui.screens.wallet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sytetor.companion.ui.theme.textPrimary

/**
 * Tab row switching between the three wallet tabs.
 */
class WalletTabRowItem(private val selectedTab: MutableState<Int>) {
@Composable
operator fun invoke(item: LazyItemScope ) {
                // The spacer is emitted as a sibling ahead of the TabRow, leaving a 16dp gap above
                // it within the list item.
                Spacer(modifier = Modifier.height(16.dp))
                // selectedTabIndex sets where the indicator is drawn, so the shared index should
                // stay within the tab positions 0 to 2.
                TabRow(
                    selectedTabIndex = selectedTab.value,
                    containerColor = Color.Transparent,
                    contentColor = textPrimary
                ) {
                    // A tab is selected only when the shared index equals its own position, so
                    // exactly one of the three is highlighted at a time.
                    Tab(
                        selected = selectedTab.value == 0,
                        onClick = { selectedTab.value = 0 },
                        text = { androidx.compose.material3.Text("All") }
                    )
                    Tab(
                        selected = selectedTab.value == 1,
                        onClick = { selectedTab.value = 1 },
                        text = { androidx.compose.material3.Text("Purchases") }
                    )
                    Tab(
                        selected = selectedTab.value == 2,
                        onClick = { selectedTab.value = 2 },
                        text = { androidx.compose.material3.Text("Sales") }
                    )
                }
}
}
