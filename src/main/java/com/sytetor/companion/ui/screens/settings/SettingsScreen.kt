package com.sytetor.companion.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.BuildConfig
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.byMERed
import com.sytetor.companion.ui.theme.textPrimary
import com.sytetor.companion.ui.theme.textSecondary

/** The signed-in account (email, username, wallet balance) and sign-out. */
@Composable
fun SettingsScreen(navController: NavController) {
    val context = LocalContext.current
    val auth = FirebaseAuth.getInstance()
    val user = auth.currentUser
    val userEmail = remember { mutableStateOf(user?.email ?: "") }
    val username = remember { mutableStateOf("") }
    val walletBalanceCents = remember { mutableStateOf(0L) }

    DisposableEffect(user?.uid) {
        val uid = user?.uid ?: return@DisposableEffect onDispose { }
        val registration = FirebaseFirestore.getInstance().collection("USERS").document(uid).addSnapshotListener { doc, _ ->
            if (doc == null || !doc.exists()) return@addSnapshotListener
            username.value = doc.getString("username") ?: doc.getString("displayName") ?: ""
            if (userEmail.value.isEmpty()) userEmail.value = doc.getString("email") ?: ""
            walletBalanceCents.value = doc.getLong("wallet_balance") ?: 0L
        }
        onDispose { registration.remove() }
    }

    val body = SettingsScreenBody(userEmail, username, walletBalanceCents, auth, context, navController)
    AppBackground {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = SettingsTopBarContent(navController).settingsTopBarContent
        ) { padding -> body(padding) }
    }
}

@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun SettingRow(label: String, value: String, valueColor: Color = textPrimary) {
    // The label keeps its whole width; a long value takes what is left and ends in an ellipsis.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = textSecondary, softWrap = false)
        Text(value, color = valueColor, fontWeight = FontWeight.Medium, textAlign = TextAlign.End, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}

/** The settings screen's fixed pieces of content. */
internal object SettingsStaticContent {
    val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    val signOutLabel: @Composable RowScope.() -> Unit = { Text("Sign Out", color = byMERed, fontWeight = FontWeight.Bold) }

    val footer: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Companion ${BuildConfig.VERSION_NAME}",
            color = textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth()
        )
    }

    val topBarTitle: @Composable () -> Unit = { Text("About", color = textPrimary) }

    val navIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textPrimary) }
}
