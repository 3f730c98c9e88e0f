/*
 * One form serves both sign-in and sign-up, switched by isSignUp; sign-up also shows a
 * display-name field and the channel switch. The remembered states are handed to LoginAction and
 * signInWithGoogle together with onLoginSuccess, and both buttons are disabled while isLoading is
 * true. For Google, the button builds sign-in options that ask for an ID token and launches the
 * sign-in intent through an activity-result launcher. The result callback turns the token into a
 * Firebase credential and finishes sign-in in a coroutine from the screen's scope.
 */
package com.sytetor.companion.ui.screens.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.R
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.ByMERed
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** Sign in, or sign up with a display name and the channel switch; Google sign-in beside them. */
@Composable
fun LoginScreen(auth: FirebaseAuth, firestore: FirebaseFirestore, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Gates both the main button and the Google button.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSignUp = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The channel flag and display name are drawn only in sign-up mode, but they keep their values
    // when the mode is toggled.
    val isChannel = remember { mutableStateOf(false) }
    val displayName = remember { mutableStateOf("") }
    val showPermissionDialog = remember { mutableStateOf(false) }

    // Registered during composition, so the launcher exists before the Google button can launch
    // it.
    val googleSignIn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val idToken = try {
            // getResult throws ApiException when sign-in fails or is cancelled; the catch turns it
            // into an error message and a null token.
            GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java).idToken
        } catch (e: ApiException) {
            errorMessage.value = "Google sign-in failed: ${e.message}"
            null
        }
        // A null token, whether from the catch or from the account, skips Firebase sign-in
        // entirely.
        if (idToken != null) {
            scope.launch {
                // The credential is built from the ID token alone; its access token argument is
                // null.
                signInWithGoogle(auth, GoogleAuthProvider.getCredential(idToken, null), firestore, onLoginSuccess,
                    isLoading, errorMessage, showPermissionDialog)
            }
        }
    }

    AppBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text(
                text = if (isSignUp.value) "Create your account" else "Welcome",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            if (isSignUp.value) {
                OutlinedTextField(
                    value = displayName.value,
                    onValueChange = { displayName.value = it },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isChannel.value, onCheckedChange = { isChannel.value = it })
                    Spacer(Modifier.width(8.dp))
                    Text("I am a channel (artist)", color = TextSecondary)
                }
            }
            // Whatever the helpers or the Google callback last set appears in red above the main
            // button.
            errorMessage.value?.let { Text(it, color = ByMERed) }
            Button(
                onClick = LoginAction(scope, auth, firestore, onLoginSuccess, isLoading, errorMessage, isSignUp,
                    email, password, isChannel, displayName, showPermissionDialog),
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                // The label depends on the loading state and on the form's mode.
                LoginButtonContent(isLoading, isSignUp)
            }
            OutlinedButton(
                onClick = {
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    googleSignIn.launch(GoogleSignIn.getClient(context, options).signInIntent)
                },
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Continue with Google")
            }
            // Switching modes also clears the error, so a message from one mode does not carry
            // over to the other.
            TextButton(onClick = { isSignUp.value = !isSignUp.value; errorMessage.value = null }) {
                Text(if (isSignUp.value) "Have an account? Sign in" else "New here? Create an account")
            }
        }
    }
}
