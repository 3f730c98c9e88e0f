/*
 * Shows the settings screen body as a scrolling lazy list that fills the screen and whose items
 * come from SettingsListContent. The class holds the email, username and wallet-balance states
 * plus the auth, context and navigation handles, and passes them unchanged into a new
 * SettingsListContent on each call to invoke. That object's settingsListContent reference is the
 * list's content.
 */
package com.sytetor.companion.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth

internal class SettingsScreenBody(
    private val userEmailState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val walletBalanceCentsState: MutableState<Long>,
    private val auth: FirebaseAuth,
    private val context: Context,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The caller's paddingValues is applied as outer padding, and contentPadding then adds
        // 16.dp inside it, with 16.dp between items.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = SettingsListContent(
                userEmail = userEmailState,
                username = usernameState,
                walletBalanceCents = walletBalanceCentsState,
                auth = auth,
                context = context,
                navController = navController
            )::settingsListContent
        )
    }
}
