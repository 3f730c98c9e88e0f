/*
 * Renders a back-arrow icon button that, when clicked, runs NavigateUpAction on the given
 * controller.
 */
package com.sytetor.companion.ui.screens.track

import androidx.compose.material.icons.filled.ArrowBack

/**
 * Icon button showing a back arrow; clicking it navigates up.
 */
internal class BackIconButtonContent(private val navController: androidx.navigation.NavController) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // "Back" is the content description that accessibility services read out for the arrow
        // icon.
        androidx.compose.material3.IconButton(onClick = NavigateUpAction(navController), content = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.ArrowBack, "Back") })
    }
}
