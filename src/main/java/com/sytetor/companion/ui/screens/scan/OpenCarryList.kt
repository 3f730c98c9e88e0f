/*
 * A click callback that navigates to the carry-list route built from the detected user's userId.
 */
package com.sytetor.companion.ui.screens.scan

import androidx.navigation.NavController

class OpenCarryList(private val navController: NavController, private val user: DetectedUser) : () -> Unit {
    override fun invoke() { navController.navigate("carrylist_user/${user.userId}") }
}
