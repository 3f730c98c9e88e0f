/*
 * Composable destination for the payment route, receiving the animation scope and the back stack
 * entry.
 */
package com.sytetor.companion.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object PeachPaymentDestination {

    @Composable
    public operator fun invoke(animatedContentScope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry) {
        // checkoutId fills the {checkoutId} placeholder of Screen.PeachPayment; a null bundle or
        // missing key both return here.
        if (backStackEntry.arguments?.getString("checkoutId") == null) {
            return
        }
    }
}
