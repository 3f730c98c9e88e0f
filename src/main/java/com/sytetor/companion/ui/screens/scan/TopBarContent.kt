/*
 * Builds the scan screen's top app bar with a transparent container and a title driven by
 * isScanning. A refresh button reloads detections through refreshDetections using the shared
 * loading, list and error states. A history button navigates to the detection history route.
 */
package com.sytetor.companion.ui.screens.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

@Composable
fun TopBarContent(
    isScanning: MutableState<Boolean>,
    scope: CoroutineScope,
    db: FirebaseFirestore,
    isLoading: MutableState<Boolean>,
    detectedUsers: MutableState<List<DetectedUser>>,
    errorMessage: MutableState<String?>,
    navController: NavController
) {
    // The actions slot lays out refresh and then history. The refresh click forwards the caller's
    // scope and state holders unchanged, so whatever refreshDetections writes lands in state owned
    // by the caller.
    TopAppBar(
        title = { ScanTitle(isScanning = isScanning) },
        actions = {
            IconButton(
                onClick = {
                    refreshDetections(
                        scope = scope,
                        db = db,
                        isLoading = isLoading,
                        detectedUsers = detectedUsers,
                        errorMessage = errorMessage
                    )
                }
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
            IconButton(onClick = { navController.navigate("detection_history") }) {
                // navigate throws IllegalArgumentException if the navigation graph has no
                // destination with the "detection_history" route.
                Icon(Icons.Filled.History, contentDescription = null)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
    )
}
