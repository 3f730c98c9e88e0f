package com.sytetor.companion.ui.screens.settings

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

/**
 * TopAppBar slot for [SettingsScreen]. Uses a transparent container color and a back arrow
 * from [SettingsStaticContent] that pops the back stack.
 */
internal class SettingsTopBarContent(
    private val navController: NavController,
) {
    /**
     * Built once per instance, so recomposition reuses the same lambda; the back arrow pops one
     * entry and does nothing if the back stack is already at its root.
     */
    val settingsTopBarContent: @Composable () -> Unit = {
        TopAppBar(
            title = SettingsStaticContent.topBarTitle,
            navigationIcon = {
                IconButton(
                    onClick = { navController.popBackStack() },
                    content = SettingsStaticContent.navIcon,
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
    }
}
