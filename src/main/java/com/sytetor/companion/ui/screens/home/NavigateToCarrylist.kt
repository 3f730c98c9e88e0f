/*
 * When invoked, navigates the held controller to the "carrylist" route, so it can serve as a
 * no-argument callback.
 */
package com.sytetor.companion.ui.screens.home

import androidx.navigation.NavController

class NavigateToCarrylist(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("carrylist")
    }
}
