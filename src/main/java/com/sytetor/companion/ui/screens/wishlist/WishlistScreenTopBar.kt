/*
 * Draws a title-less top app bar with a transparent background whose only control is a back arrow.
 */
package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

internal class WishlistScreenTopBar(
    private val navController: NavController
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arrow calls navigateUp on the given NavController, and "Back" serves as the icon's
        // content description for accessibility services.
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = { navController.navigateUp() }) { Icon(Icons.Filled.ArrowBack, "Back") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}
