/*
 * Builds the app's top-level screen layout: a Scaffold whose NavHost shows the screens, a bottom
 * area shown only to a signed-in user, and a fullscreen player drawn over everything.
 * ByMENavigation reads the Firebase user to choose the start route and whether the bottom area
 * appears. It also collects PlayerState flows to switch between the mini player bar and the
 * fullscreen player. ByMEBottomBar highlights the tab whose route matches the current destination
 * and hands clicks, icons and labels to bottomNavClick, bottomNavIcon and bottomNavLabel.
 */
package com.sytetor.companion.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.services.LocationService
import com.sytetor.companion.services.PlayerState
import com.sytetor.companion.ui.components.FullscreenPlayer
import com.sytetor.companion.ui.components.MiniPlayerBar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Passes auth, firestore and bleService to navGraphBuilder, which builds the screen graph for the
 * NavHost.
 */
@Composable
fun ByMENavigation(
    navController: NavHostController,
    auth: FirebaseAuth,
    firestore: FirebaseFirestore,
    bleService: BLEService,
    locationService: LocationService
) {
    // Read again on every navigation, and signing in or out always navigates (to home or to
    // login), so the start destination and bottom bar follow the signed-in user.
    val currentUser = navController.currentBackStackEntryAsState().value.let { auth.currentUser }
    // A change here gives NavHost a new graph that starts there, so signing in or out also resets
    // the back stack to home or login.
    val startDestination = if (currentUser != null) Screen.Home.route else Screen.Login.route
    
    // Observe mini player state
    val currentTrack by PlayerState.currentTrack.collectAsState()
    // Collecting both flows here means a new track or a change to the fullscreen flag recomposes
    // this function, which toggles the mini bar and the overlay.
    val showFullscreenPlayer by PlayerState.showFullscreenPlayer.collectAsState()
    
    // The Box stacks its children, so the fullscreen player, added after the Scaffold, covers both
    // the screen content and the bottom bar.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                if (currentUser != null) {
                    Column {
                        // Mini player bar (shown above navigation when track is loaded)
                        if (currentTrack != null && !showFullscreenPlayer) {
                            // Hidden while the fullscreen player is shown, so only one player view
                            // appears at a time.
                            MiniPlayerBar()
                        }
                        
                        ByMEBottomBar(navController)
                    }
                }
            }
        ) { paddingValues ->
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.padding(paddingValues),
            builder = navGraphBuilder(auth, navController, firestore, bleService)
            )
        }

        // This is the Box's last child, so it draws above everything else.
        if (showFullscreenPlayer) {
            FullscreenPlayer()
        }
    }
}

@Composable
fun ByMEBottomBar(navController: NavController) {
    // The order of this list sets the left-to-right order of the tabs.
    val items = listOf(
        BottomNavItem.Home,
        BottomNavItem.Shows,
        BottomNavItem.History,
        BottomNavItem.OnDevice,
        BottomNavItem.Carrylist,
        BottomNavItem.Wishlist,
        BottomNavItem.Settings
    )
    
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is null before any destination is on the back stack, and then no tab is selected.
    // Matching uses exact string equality, so a screen whose route equals no tab's route leaves
    // every tab unselected.
    val currentRoute = navBackStackEntry?.destination?.route
    
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        items.forEach { item ->
            val selected = currentRoute == item.route
            
            NavigationBarItem(
                selected = selected,
                onClick = { bottomNavClick(navController, item) },
                icon = { bottomNavIcon(selected, item) },
                label = { bottomNavLabel(item) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}
