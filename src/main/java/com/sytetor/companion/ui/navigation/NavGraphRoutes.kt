/*
 * Registers the app's navigation destinations on a NavGraphBuilder, mapping each route string to
 * the composable that draws it. NavGraphRoutes holds the Firebase auth, Firestore, BLE service and
 * nav controller once and hands them to the screens that need them. navGraphBuilder returns it
 * typed as NavGraphBuilder.() -> Unit, so it can be used as a graph-building lambda. Screens move
 * between destinations through the shared navController, so route strings built at call sites must
 * match the patterns registered here.
 */
package com.sytetor.companion.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.ui.screens.carrylist.CarrylistScreen
import com.sytetor.companion.ui.screens.detection.DetectionHistoryScreen
import com.sytetor.companion.ui.screens.ondevice.OnDeviceScreen
import com.sytetor.companion.ui.screens.scan.ScanScreen
import com.sytetor.companion.ui.screens.settings.SettingsScreen
import com.sytetor.companion.ui.screens.wallet.WalletScreen
import com.sytetor.companion.ui.screens.wishlist.WishlistScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Implementing Function1<NavGraphBuilder, Unit> lets an instance serve as the receiver lambda
 * NavGraphBuilder.() -> Unit, because Kotlin treats the two as the same function type.
 */
private class NavGraphRoutes(
    private val auth: FirebaseAuth,
    private val navController: NavHostController,
    private val firestore: FirebaseFirestore,
    private val bleService: BLEService
) : Function1<NavGraphBuilder, Unit> {
    /**
     * Each call adds fourteen destinations to the given builder: eight keyed by Screen routes and
     * six by literal route strings.
     */
    override fun invoke(navGraph: NavGraphBuilder) {
        navGraph.composable(route = Screen.Login.route) {
            LoginContent(auth, navController)
        }

        navGraph.composable(route = Screen.Home.route) {
            HomeContent(navController, firestore, auth)
        }

        navGraph.composable(route = Screen.Shows.route) {
            ShowsContent(navController, bleService)
        }

        navGraph.composable(route = Screen.History.route) {
            // The History route renders ScanScreen, which also gets the BLE service.
            ScanScreen(navController, bleService)
        }

        navGraph.composable(route = Screen.OnDevice.route) {
            OnDeviceScreen(navController)
        }

        navGraph.composable(route = Screen.Carrylist.route) {
            CarrylistScreen(
                onNavigateToTrack = { trackId -> navController.navigate("track/$trackId") },
                onShowTransferDialog = { }
            )
        }

        navGraph.composable(route = Screen.Wishlist.route) {
            WishlistScreen(navController)
        }

        navGraph.composable(route = Screen.Settings.route) {
            SettingsScreen(navController)
        }

        navGraph.composable("detection_history") {
            DetectionHistoryScreen(navController)
        }

        // The {trackId} placeholder is filled from the navigated path: navigating to "track/42"
        // opens this entry with trackId read from "42", parsed as TrackIdArgument configures it.
        navGraph.composable(
            route = "track/{trackId}",
            arguments = listOf(navArgument("trackId", TrackIdArgument))
        ) {
            TrackDetailContent(navController)
        }

        navGraph.composable(
            route = "carrylist_user/{userId}",
            arguments = listOf(navArgument("userId", UserIdArgument))
        ) {
            CarrylistUserContent(navController)
        }

        navGraph.composable(
            route = "peach_payment/{checkoutId}",
            arguments = listOf(navArgument("checkoutId", CheckoutIdArgument))
        ) {
            // Only this destination passes its back stack entry, which carries checkoutId, to the
            // content; the other argument routes pass just navController.
            PeachPaymentContent(it, navController)
        }

        // Deep link of ByMEMessagingService's sale, purchase and payment notifications.
        navGraph.composable("wallet") {
            WalletScreen(navController)
        }

        // Opened by the detection history's buy buttons.
        navGraph.composable(
            route = "store_purchase/{trackId}",
            arguments = listOf(navArgument("trackId", TrackIdArgument))
        ) {
            // This route shares TrackIdArgument with the track route, so both read trackId the
            // same way.
            StorePurchaseContent(navController)
        }
    }
}

/** The graph of every route the app navigates to. */
internal fun navGraphBuilder(
    auth: FirebaseAuth,
    navController: NavHostController,
    firestore: FirebaseFirestore,
    bleService: BLEService
): NavGraphBuilder.() -> Unit = NavGraphRoutes(auth, navController, firestore, bleService)
