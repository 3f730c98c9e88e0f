/*
 * Robolectric scaffolding for whole-app tests. An AppHarness signs out, clears local Firestore
 * data and stops the player when created. It can bind real BLEService and LocationService
 * instances so that bindService hands back their binders, seed documents, launch MainActivity and
 * drain the main looper. close reverses the launches and bindings. AppTest gives each test a
 * harness with services bound, an empty compose rule and a close after the test.
 */
package com.sytetor.companion

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sytetor.companion.services.BLEService
import com.sytetor.companion.services.LocationService
import com.sytetor.companion.services.PlayerState
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A test of the running app: a compose rule over MainActivity's windows, the services bound. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test method, so every test gets its own harness with
     * the services already bound.
     */
    protected val harness = AppHarness().bindServices()

    @After
    fun close() = harness.close()
}

/** Runs the app as a person would: real services bound to MainActivity, the stand-in backend reset. */
class AppHarness {
    val app: Application = ApplicationProvider.getApplicationContext()
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val services = mutableListOf<ServiceController<*>>()
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    lateinit var ble: BLEService
    lateinit var location: LocationService

    init {
        // Done in init, so every harness starts signed out, with no locally cached Firestore data
        // and the player stopped.
        db.clearPersistence()
        auth.signOut()
        PlayerState.stop()
    }

    /** Creates both services and hands their binders to bindService, as Android would. */
    fun bindServices(): AppHarness {
        ble = bind(BLEService::class.java) { (it as BLEService).onBind(Intent()) }
        location = bind(LocationService::class.java) { (it as LocationService).onBind(Intent()) }
        return this
    }

    private fun <T : android.app.Service> bind(type: Class<T>, binder: (android.app.Service) -> android.os.IBinder): T {
        // create() runs the service's onCreate. The controller is kept so close can destroy the
        // service.
        val controller = Robolectric.buildService(type).create()
        services += controller
        val service = controller.get()
        // After this, bindService with an intent for the class delivers this binder to the caller.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), binder(service))
        return service
    }

    /** Signs up a new account (the stand-in's) and leaves it signed in. */
    fun signUp(email: String = "me${System.nanoTime()}@example.com", password: String = "secret1"): String =
        done(auth.createUserWithEmailAndPassword(email, password)).user!!.uid

    fun seed(path: String, data: Map<String, Any?>) {
        done(db.document(path).set(data))
    }

    fun launch(route: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        route?.let { intent.putExtra("navigate_to", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        scenarios += scenario
        // Drains the main looper so work posted during launch has run before the test asserts.
        idle()
        return scenario
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun close() {
        // Activities are closed before their bound services are destroyed.
        scenarios.forEach { it.close() }
        services.forEach { it.destroy() }
        PlayerState.stop()
        auth.signOut()
    }

    companion object {
        /**
         * done does not wait; it reads the task as it stands. It therefore works only for tasks
         * that have already finished, because task.result on an unfinished task throws.
         */
        fun <T> done(task: Task<T>): T {
            task.exception?.let { throw it }
            return task.result
        }
    }
}
