package com.sytetor.companion.ui.screens.home

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.data.models.UserProfile
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.ui.components.AppBackground
import com.sytetor.companion.ui.components.DetectedUser
import com.sytetor.companion.ui.components.NearbyUsersDialog
import com.sytetor.companion.ui.theme.ByMEPurple
import com.sytetor.companion.ui.theme.ByMERed
import com.sytetor.companion.ui.theme.GlassColors
import com.sytetor.companion.ui.theme.TextPrimary
import com.sytetor.companion.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Welcome card, counts, wallet, scanning and the users the BLE service detects. */
@Composable
fun HomeScreen(navController: NavController, firestore: FirebaseFirestore, auth: FirebaseAuth) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = auth.currentUser
    val userProfile = remember { mutableStateOf<UserProfile?>(null) }
    val userBymeId = remember { mutableStateOf<String?>(null) }
    val onDeviceCount = remember { mutableStateOf(0) }
    val carrylistCount = remember { mutableStateOf(0) }
    val wishlistCount = remember { mutableStateOf(0) }
    val walletBalanceCents = remember { mutableStateOf(0L) }
    val isScanning = remember { mutableStateOf(false) }
    val bleService = remember { mutableStateOf<BLEService?>(null) }
    val serviceBound = remember { mutableStateOf(false) }
    val nearbyUsers = remember { mutableStateOf<List<BLEService.NearbyUser>>(emptyList()) }
    val currentDialogUserIndex = remember { mutableStateOf(0) }
    val showNearbyDialog = remember { mutableStateOf(false) }
    val detectionHistory = remember { mutableStateOf<List<BLEService.DetectedUserHistory>>(emptyList()) }
    val bluetoothPermissions = rememberMultiplePermissionsState(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    )

    DisposableEffect(user?.uid) {
        if (user == null) return@DisposableEffect onDispose { }
        val userDoc = firestore.collection("USERS").document(user.uid)
        userDoc.get().addOnSuccessListener(UserDocListener(firestore, user, userBymeId, userProfile))
        val onDevice = OnDeviceCountListener(onDeviceCount)
        val carrylist = CarrylistCountListener(carrylistCount)
        val wishlist = WishlistCountListener(wishlistCount)
        val balance = WalletBalanceListener(walletBalanceCents)
        val registrations = listOf(
            userDoc.collection("owned_keys").addSnapshotListener { snapshot, _ -> snapshot?.let(onDevice) },
            userDoc.collection("carrylist").addSnapshotListener { snapshot, _ -> snapshot?.let(carrylist) },
            userDoc.collection("wishlist").addSnapshotListener { snapshot, _ -> snapshot?.let(wishlist) },
            userDoc.addSnapshotListener { snapshot, _ -> snapshot?.let(balance) }
        )
        onDispose { registrations.forEach { it.remove() } }
    }

    DisposableEffect(Unit) {
        val connection = HomeScreenServiceConnection(auth, scope, bleService, isScanning, nearbyUsers,
            currentDialogUserIndex, showNearbyDialog, detectionHistory)
        setServiceBound(serviceBound, context.bindService(Intent(context, BLEService::class.java), connection, Context.BIND_AUTO_CREATE))
        ServiceUnbindEffect(context, connection, serviceBound)
    }

    val welcome = HomeWelcomeItem(userProfile, userBymeId, onDeviceCount, navController, carrylistCount, wishlistCount)
    AppBackground {
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { welcome(this) }
            item {
                Text(
                    text = "Wallet: R" + "%.2f".format(walletBalanceCents.value / 100.0),
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            item {
                Button(
                    onClick = ScanToggleAction(bluetoothPermissions, isScanning, bleService),
                    colors = ButtonDefaults.buttonColors(containerColor = if (isScanning.value) ByMERed else ByMEPurple),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                ) {
                    Icon(if (isScanning.value) Icons.Default.BluetoothSearching else Icons.Default.Bluetooth, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (isScanning.value) "Stop Scanning" else "Start Scanning")
                }
            }
            if (detectionHistory.value.isNotEmpty()) {
                item {
                    Text("Recent Detections", color = TextPrimary, style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
                }
                items(detectionHistory.value, key = { it.userId }) { detected -> DetectionRow(detected) }
            }
        }
    }

    if (readShowNearbyDialog(showNearbyDialog) && nearbyUsers.value.isNotEmpty() && user != null) {
        NearbyUsersDialog(
            detectedUsers = nearbyUsers.value.map { it.toDetectedUser() },
            onDismiss = { setShowNearbyDialog(showNearbyDialog, false) },
            navController = navController,
            currentUserId = user.uid
        )
    }
}

@Composable
private fun DetectionRow(detected: BLEService.DetectedUserHistory) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(detected.shopName ?: detected.username, color = TextPrimary, fontWeight = FontWeight.Medium)
            Text("${detected.totalTracks} tracks", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(detected.distanceCategory, color = Color(detected.distanceColor), fontWeight = FontWeight.Bold)
    }
}

private fun BLEService.NearbyUser.toDetectedUser() = DetectedUser(
    userId = userId,
    bymeId = bymeId,
    rssi = rssi,
    showId = showId,
    showName = showName,
    channelShopName = channelShopName,
    isLiveShow = isLiveShow,
    showLatitude = showLatitude,
    showLongitude = showLongitude
)

/** A count or amount with its icon; clicking opens its screen. */
@Composable
fun StatCard(label: String, value: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = GlassColors.cardBackground),
        modifier = Modifier.width(104.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, tint = color)
            Text(value, color = TextPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Binds the BLE service: advertises the signed-in user and collects its detections. */
class HomeScreenServiceConnection(
    private val auth: FirebaseAuth,
    private val scope: CoroutineScope,
    private val bleService: MutableState<BLEService?>,
    private val isScanning: MutableState<Boolean>,
    private val nearbyUsers: MutableState<List<BLEService.NearbyUser>>,
    private val currentDialogUserIndex: MutableState<Int>,
    private val showNearbyDialog: MutableState<Boolean>,
    private val detectionHistory: MutableState<List<BLEService.DetectedUserHistory>>
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as BLEService.LocalBinder).getService()
        bleService.value = service
        writeIsScanning(isScanning, service.isScanning.value)
        auth.currentUser?.uid?.let { service.startAdvertising(it) }
        scope.launch { service.nearbyUsers.collect(NearbyUsersCollector(nearbyUsers, currentDialogUserIndex, showNearbyDialog)) }
        scope.launch { service.detectionHistoryFlow.collect(DetectionHistoryCollector(detectionHistory)) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        bleService.value = null
    }
}

internal fun onDeviceClick(navController: NavController) = NavigateToOnDevice(navController)
internal fun carrylistClick(navController: NavController) = NavigateToCarrylist(navController)
internal fun wishlistClick(navController: NavController) = NavigateToWishlist(navController)

internal fun readUserProfile(state: MutableState<UserProfile?>) = state.value
internal fun setUserProfile(state: MutableState<UserProfile?>, value: UserProfile) { state.value = value }
internal fun readUserBymeId(state: MutableState<String?>) = state.value
internal fun setUserBymeId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readOnDeviceCount(state: MutableState<Int>) = state.value
internal fun setOnDeviceCount(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readCarrylistCount(state: MutableState<Int>) = state.value
internal fun setCarrylistCount(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readWishlistCount(state: MutableState<Int>) = state.value
internal fun setWishlistCount(state: MutableState<Int>, value: Int) { state.value = value }
internal fun setWalletBalanceCents(state: MutableState<Long>, value: Long) { state.value = value }
internal fun readIsScanning(state: MutableState<Boolean>) = state.value
internal fun writeIsScanning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readBleService(state: MutableState<BLEService?>) = state.value
internal fun isServiceBound(state: MutableState<Boolean>) = state.value
internal fun setServiceBound(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setNearbyUsers(state: MutableState<List<BLEService.NearbyUser>>, value: List<BLEService.NearbyUser>) { state.value = value }
internal fun setCurrentDialogUserIndex(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readShowNearbyDialog(state: MutableState<Boolean>) = state.value
internal fun setShowNearbyDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDetectionHistory(state: MutableState<List<BLEService.DetectedUserHistory>>, value: List<BLEService.DetectedUserHistory>) { state.value = value }
