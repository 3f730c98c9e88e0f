/*
 * Defines the fixed set of bottom navigation tabs as singleton objects, each tying a route string
 * to a label and a pair of icons. Routes are read from Screen rather than typed again, so a tab
 * and its destination always share one string. Only argument-free screens get a tab; Login,
 * TrackDetails, PeachPayment and UserCarrylist have none.
 */
package com.sytetor.companion.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * icon is the outlined glyph drawn while the tab is unselected; selectedIcon is the filled glyph
 * of the same shape for the active tab.
 */
sealed class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector
) {
    object Home : BottomNavItem(
        route = Screen.Home.route,
        title = "Home",
        icon = Icons.Outlined.Home,
        selectedIcon = Icons.Filled.Home
    )
    
    object OnDevice : BottomNavItem(
        route = Screen.OnDevice.route,
        title = "On Device",
        icon = Icons.Outlined.PhoneAndroid,
        selectedIcon = Icons.Filled.PhoneAndroid
    )

    object Carrylist : BottomNavItem(
        route = Screen.Carrylist.route,
        title = "Carrylist",
        icon = Icons.Outlined.Backpack,
        selectedIcon = Icons.Filled.Backpack
    )

    object Shows : BottomNavItem(
        route = Screen.Shows.route,
        title = "Shows",
        icon = Icons.Outlined.MusicNote,
        selectedIcon = Icons.Filled.MusicNote
    )

    object Wishlist : BottomNavItem(
        route = Screen.Wishlist.route,
        title = "Wishlist",
        icon = Icons.Outlined.Favorite,
        selectedIcon = Icons.Filled.Favorite
    )
    
    object History : BottomNavItem(
        route = Screen.History.route,
        title = "History",
        icon = Icons.Outlined.Radar,
        selectedIcon = Icons.Filled.Radar
    )
    
    /**
     * Navigates to the settings route but is labelled About with an info icon, so the visible
     * title differs from the route name.
     */
    object Settings : BottomNavItem(
        route = Screen.Settings.route,
        title = "About",
        icon = Icons.Outlined.Info,
        selectedIcon = Icons.Filled.Info
    )
}
