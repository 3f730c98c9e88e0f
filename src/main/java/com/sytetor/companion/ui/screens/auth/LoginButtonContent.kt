/*
 * Draws the inside of the login button from two shared flags: a white 24dp spinner while a request
 * is running, or otherwise a bold label that reads Sign Up or Sign In depending on the mode.
 */
package com.sytetor.companion.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginButtonContent(
    isLoading: MutableState<Boolean>,
    isSignUp: MutableState<Boolean>
) {
    // Reading .value here makes the content recompose whenever LoginAction toggles isLoading.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White
        )
    } else {
        Text(
            text = if (isSignUp.value) "Sign Up" else "Sign In",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
