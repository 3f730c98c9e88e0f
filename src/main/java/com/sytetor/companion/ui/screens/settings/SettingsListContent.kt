package com.sytetor.companion.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sytetor.companion.ui.theme.byMEGreen
import com.sytetor.companion.ui.theme.byMERed
import com.google.firebase.auth.FirebaseAuth

/**
 * LazyListScope body for [SettingsScreen]: an Account section showing the user's email,
 * username and wallet balance, plus a Sign-Out button. Sign-out signs Firebase out and returns
 * to the "login" route, popping the whole back stack.
 */
internal class SettingsListContent(
    // Email of the signed-in user; empty shows "Not signed in".
    private val userEmail: MutableState<String>,
    // Username; empty shows "Not set".
    private val username: MutableState<String>,
    // Wallet balance in cents. Rendered as Rand.
    private val walletBalanceCents: MutableState<Long>,
    private val auth: FirebaseAuth,
    private val context: Context,
    private val navController: NavController,
) {
    /**
     * Adds four items in order: account section, spacer, sign-out button, footer. Each call
     * appends them again, so call it once per LazyColumn content block.
     */
    fun settingsListContent(listScope: LazyListScope){
        listScope.item {
            SettingsSection(title = "Account") {
                SettingRow(
                    label = "Email",
                    // "Not signed in" as fallback when no email is known
                    value = userEmail.value.ifEmpty { "Not signed in" },
                )
                SettingRow(
                    label = "Username",
                    value = username.value.ifEmpty { "Not set" },
                )
                // Balance is formatted on every recomposition from the current cents value.
                // Negative cents print as "R-5.00", not "-R5.00".
                SettingRow(
                    label = "Wallet Balance",
                    // Display the cents value as a Rand amount, e.g. 12850 -> "R128.50"
                    value = "R" + "%.2f".format(walletBalanceCents.value / 100.0),
                    valueColor = byMEGreen,
                )
            }
        }

        listScope.item(content = SettingsStaticContent.spacer)

        listScope.item {
            Spacer(Modifier.height(16.dp))
            // Sign-out happens before navigation so the login screen never sees a signed-in user;
            // the toast uses the given context and needs no result.
            Button(
                onClick = {
                    auth.signOut()
                    Toast.makeText(context, "Signed out", Toast.LENGTH_SHORT).show()
                    navController.navigate("login") {
                        // Popping up to 0 inclusive clears every destination, so Back from login
                        // exits instead of returning to settings.
                        popUpTo(0) { inclusive = true }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = byMERed.copy(alpha = 0.2f),
                ),
                content = SettingsStaticContent.signOutLabel,
            )
        }

        listScope.item(content = SettingsStaticContent.footer)
    }
}
