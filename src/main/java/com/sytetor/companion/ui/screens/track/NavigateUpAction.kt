/*
 * Click callback that moves the navigation controller up one level.
 */
package com.sytetor.companion.ui.screens.track

internal class NavigateUpAction(private val navController: androidx.navigation.NavController) : () -> Unit {
    override fun invoke() { navController.navigateUp() }
}
