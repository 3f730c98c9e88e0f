/*
 * Starts and binds the BLE and location services, waits until both have connected, then links the
 * location service to the BLE service, starts tracking and sets the Compose content. Each
 * connection callback stores its service and then calls onServicesBound, which returns early until
 * both fields are non-null. A navigate_to route from the launch intent waits in Compose state
 * until the navigation graph has its first back stack entry, and is then opened. A permission
 * result asks the location service to start tracking again, and onDestroy unbinds both
 * connections.
 */
package com.sytetor.companion

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.services.LocationService
import com.sytetor.companion.ui.navigation.ByMENavigation
import com.sytetor.companion.ui.theme.ByMECompanionTheme
import kotlinx.coroutines.flow.first

/** Launcher activity: binds the BLE and location services, then shows the app once both are bound. */
class MainActivity : ComponentActivity() {
    /**
     * Null until the service connects, and null again after onServiceDisconnected.
     */
    private var bleService: BLEService? = null
    private var locationService: LocationService? = null
    /**
     * Set once and never reset, so the content is built only the first time both services are
     * bound in this activity instance.
     */
    private var contentShown = false

    /** A route asked for by a notification's navigate_to extra, opened once the app shows. */
    private var pendingRoute by mutableStateOf<String?>(null)

    /**
     * A null binder stays null through the nullable cast and the safe call, so the field is
     * cleared. Any binder that is not this service's LocalBinder would throw ClassCastException.
     */
    private val bleConnection = Connection { binder -> bleService = (binder as BLEService.LocalBinder?)?.getService() }
    private val locationConnection = Connection { binder -> locationService = (binder as LocationService.LocalBinder?)?.getService() }

    /** Hands the bound service's binder to keep, or null when the service is lost. */
    private inner class Connection(private val keep: (IBinder?) -> Unit) : ServiceConnection {
        /**
         * The service must be stored before onServicesBound runs, because that method reads both
         * fields.
         */
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            keep(binder)
            onServicesBound()
        }

        /**
         * Only clears the field; onServicesBound is not called, so the content already shown keeps
         * the service instances it captured.
         */
        override fun onServiceDisconnected(name: ComponentName?) = keep(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before binding, so the route is already in state when the content is first
        // composed.
        pendingRoute = intent.getStringExtra(EXTRA_NAVIGATE_TO)
        // startService makes each service a started service, so it keeps running after onDestroy
        // unbinds it. BIND_AUTO_CREATE creates the service if it is not running yet.
        for ((service, connection) in listOf(BLEService::class.java to bleConnection, LocationService::class.java to locationConnection)) {
            val serviceIntent = Intent(this, service)
            startService(serviceIntent)
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Example: if BLE connects first, locationService is still null and this returns; when
     * location connects, both are set and the rest runs.
     */
    private fun onServicesBound() {
        val boundBleService = bleService ?: return
        val boundLocationService = locationService ?: return
        // Runs before the contentShown check, so it repeats on every connection made while the
        // other service is bound.
        boundLocationService.setBLEService(boundBleService)
        boundLocationService.startLocationTracking()
        if (contentShown) return
        contentShown = true
        setContent {
            ByMECompanionTheme {
                val navController = rememberNavController()
                ByMENavigation(navController, FirebaseAuth.getInstance(), FirebaseFirestore.getInstance(), boundBleService, boundLocationService)
                // Keyed on pendingRoute, so setting it to null restarts this effect, and the
                // restarted effect returns at once.
                LaunchedEffect(pendingRoute) {
                    val route = pendingRoute ?: return@LaunchedEffect
                    // The graph is set when the NavHost is first laid out.
                    navController.currentBackStackEntryFlow.first()
                    // Cleared before navigating, so the restarted effect does not open the same
                    // route a second time.
                    pendingRoute = null
                    navController.navigate(route)
                }
            }
        }
    }

    /** Home asks for location with its Bluetooth permissions; tracking starts once it is granted. */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Does nothing while the location service is unbound; the grant results are not checked
        // here.
        locationService?.startLocationTracking()
    }

    override fun onDestroy() {
        unbindService(bleConnection)
        unbindService(locationConnection)
        super.onDestroy()
    }

    companion object {
        /**
         * Key of the intent extra read in onCreate.
         */
        const val EXTRA_NAVIGATE_TO = "navigate_to"
    }
}
