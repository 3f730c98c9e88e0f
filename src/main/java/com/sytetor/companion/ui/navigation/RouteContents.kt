/*
 * Adapters between the navigation graph and the screens. They include the string argument types,
 * the bottom-bar click, icon and label, and one wrapper per destination that passes its
 * dependencies on. Wrappers that need a route argument read it from the back stack entry being
 * composed and render nothing when it is missing. Login removes itself from the back stack on
 * success. The payment destination starts PeachPaymentActivity and then pops itself.
 */
package com.sytetor.companion.ui.navigation

import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.ui.screens.auth.LoginScreen
import com.sytetor.companion.ui.screens.carrylist.StorePurchaseScreen
import com.sytetor.companion.ui.screens.home.HomeScreen
import com.sytetor.companion.ui.screens.shows.ShowsScreen
import com.sytetor.companion.ui.screens.track.TrackDetailScreen
import com.sytetor.companion.ui.screens.usercarrylist.UserCarrylistScreen
import com.sytetor.companion.ui.wallet.PeachPaymentActivity

/**
 * Each builder marks one route argument as a string, for use in a NavArgumentBuilder block.
 */
internal val TrackIdArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }
internal val UserIdArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }
internal val CheckoutIdArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

/** Opens a tab, keeping one copy of each tab on the back stack. */
internal fun bottomNavClick(navController: NavController, item: BottomNavItem) {
    navController.navigate(item.route) {
        // Example: on Home then Shows, tapping a tab pops everything above the start destination
        // and saves it. restoreState brings back the saved stack of the tab being opened, and
        // launchSingleTop stops a repeat tap from stacking a second copy.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
internal fun bottomNavIcon(selected: Boolean, item: BottomNavItem) {
    // The selected variant is shown only for the current tab.
    Icon(if (selected) item.selectedIcon else item.icon, contentDescription = item.title)
}

@Composable
internal fun bottomNavLabel(item: BottomNavItem) {
    // Small type over two centred lines lets a long title wrap under its icon.
    Text(item.title, fontSize = 8.sp, lineHeight = 9.sp, maxLines = 2, textAlign = TextAlign.Center)
}

/** The string argument of the destination being composed. */
@Composable
private fun routeArgument(name: String): String? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString(name)

@Composable
internal fun LoginContent(auth: FirebaseAuth, navController: NavHostController) {
    LoginScreen(auth, FirebaseFirestore.getInstance()) {
        // Popping Login inclusively means Back from Home leaves the app instead of returning to
        // the login form.
        navController.navigate(Screen.Home.route) {
            popUpTo(Screen.Login.route) { inclusive = true }
        }
    }
}

@Composable
internal fun HomeContent(navController: NavHostController, firestore: FirebaseFirestore, auth: FirebaseAuth) {
    HomeScreen(navController, firestore, auth)
}

@Composable
internal fun ShowsContent(navController: NavHostController, bleService: BLEService) {
    ShowsScreen(navController, bleService)
}

@Composable
internal fun TrackDetailContent(navController: NavHostController) {
    // With no trackId argument, nothing is drawn.
    TrackDetailScreen(routeArgument("trackId") ?: return, navController)
}

@Composable
internal fun CarrylistUserContent(navController: NavHostController) {
    UserCarrylistScreen(routeArgument("userId") ?: return, navController)
}

@Composable
internal fun StorePurchaseContent(navController: NavHostController) {
    // Dismissing simply pops this destination.
    StorePurchaseScreen(routeArgument("trackId") ?: return, onDismiss = { navController.popBackStack() })
}

/**
 * Starts the Peach payment for the checkout (the wallet put its amount on this entry), then leaves
 * the back stack, so the payment screen closes onto the wallet.
 */
@Composable
internal fun AnimatedContentScope.PeachPaymentContent(backStackEntry: NavBackStackEntry, navController: NavHostController) {
    // Runs on every composition, before and regardless of the checkoutId check.
    PeachPaymentDestination(this, backStackEntry)
    val checkoutId = backStackEntry.arguments?.getString("checkoutId") ?: return
    val context = LocalContext.current
    // Keyed on checkoutId, so the activity starts once per checkout while this entry stays
    // composed.
    LaunchedEffect(checkoutId) {
        context.startActivity(
            Intent(context, PeachPaymentActivity::class.java)
                .putExtra(PeachPaymentActivity.EXTRA_CHECKOUT_ID, checkoutId)
                .putExtra(PeachPaymentActivity.EXTRA_AMOUNT, backStackEntry.savedStateHandle.get<Double>("amount") ?: 0.0)
        )
        // Popping right after startActivity leaves the wallet below on the back stack when the
        // payment activity closes.
        navController.popBackStack()
    }
}
