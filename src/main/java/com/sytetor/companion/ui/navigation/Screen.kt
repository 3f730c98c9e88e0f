/*
 * Holds every navigation route string; segments in braces, such as {trackId}, are path arguments
 * that must be filled in when navigating.
 */
package com.sytetor.companion.ui.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object OnDevice : Screen("on_device")
    object Carrylist : Screen("carrylist")
    object Shows : Screen("shows")
    object Wishlist : Screen("wishlist")
    object History : Screen("history")
    object Settings : Screen("settings")
    object Login : Screen("login")
    object TrackDetails : Screen("track/{trackId}")

    object PeachPayment : Screen("peach_payment/{checkoutId}")

    object UserCarrylist : Screen("carrylist_user/{userId}")
}
