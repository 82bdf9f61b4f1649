package xyz.ralrilia.closecircuit

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.shadows.WifiP2pGroupBuilder
import xyz.ralrilia.regulib.wifi.RUNTIME_REQUIRED_WIFI_PERMISSIONS
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingWifiP2pManager::class])
class MainActivityTest {
    // counts the groups that the app asks for
    @Implements(WifiP2pManager::class)
    class RecordingWifiP2pManager : ShadowWifiP2pManager() {
        @Implementation
        public override fun createGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
            // Only counts: no group forms and the listener is never called, so group state changes
            // only through formGroup's broadcast.
            groupsCreated++
        }

        companion object {
            var groupsCreated = 0
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val cameras = mutableMapOf<String, Process>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun reset() {
        // The count lives in a companion shared by all tests, so it is zeroed before each one.
        RecordingWifiP2pManager.groupsCreated = 0
        // The factory keeps the first test's application, while each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        scenario.close()
        // Kills every camera started in the test, including one the test already destroyed.
        cameras.values.forEach { it.destroy() }
    }

    private fun launch(vararg granted: String) {
        // Granted before launch so that checks made while the activity starts already see them.
        shadowOf(app).grantPermissions(*granted)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Lets the first compositions and effects settle before the test inspects anything.
        compose.waitForIdle()
    }

    // the stand-in camera of stubs/ on host:81
    private fun startCamera(host: String) {
        // Runs the camera's source file directly with the java launcher of the JVM running the
        // tests. The path is relative to the working directory, so the tests must run from the
        // directory that holds stubs/. inheritIO sends the camera's output to the test log.
        cameras[host] = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/MjpegCamera.java", host, "81")
            .inheritIO().start()
    }

    private fun formGroup() {
        val info = WifiP2pInfo().apply {
            groupFormed = true
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        }
        // The group carries the name and passphrase that the network screen is expected to show.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP,
                WifiP2pGroupBuilder.newBuilder().setNetworkName("DIRECT-cc").setPassphrase("camerapass").build()))
        // Lets the broadcast reach the receiver and the UI recompose before the caller asserts.
        compose.waitForIdle()
    }

    /**
     * Each MjpegView image uses its URL as content description, so this collects the URLs of the
     * streams being drawn. A stream counts only once it has shown a frame.
     */
    private fun streamsShown() = compose.onAllNodes(hasContentDescription("/stream", substring = true))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].single() }.toSet()

    private fun brightness() = activity.window.attributes.screenBrightness

    @Test
    fun opensFullScreenInSensorLandscapeWithTheScreenKeptOn() {
        launch(*RUNTIME_REQUIRED_WIFI_PERMISSIONS)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Zero means the activity asked for both status and navigation bars to be hidden.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars())
    }

    @Test
    fun deniedPermissionShowsToastAndGrantedOnesCreateTheGroup() {
        // Nothing is granted, so the test expects the activity to ask for exactly the Wi-Fi
        // permissions.
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(RUNTIME_REQUIRED_WIFI_PERMISSIONS.toList(), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests itself, so the denial is fed straight to
        // the callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.waitForIdle()
        assertEquals("Permissions are required to continue", ShadowToast.getTextOfLatestToast())
        assertEquals(0, RecordingWifiP2pManager.groupsCreated)

        // granted in the settings, they are seen when the app comes back
        shadowOf(app).grantPermissions(*RUNTIME_REQUIRED_WIFI_PERMISSIONS)
        // Stopping and resuming mimics a return from the settings. The test expects the grant to
        // be noticed on resume and exactly one group to be requested.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(1, RecordingWifiP2pManager.groupsCreated)
    }

    @Test
    fun waitsForWifiThenShowsSpinnerUntilTheGroupsNetworkIsUp() {
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        // Wi-Fi is switched off before launch because the view model reads the switch only when it
        // is constructed.
        launch(*RUNTIME_REQUIRED_WIFI_PERMISSIONS)
        compose.onNodeWithText("WiFi is not enabled; enable to continue").assertExists()
        assertEquals(0, RecordingWifiP2pManager.groupsCreated)

        // A Wi-Fi Direct enabled broadcast sets wifiState to true, which releases setupAp's wait.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))
        compose.waitForIdle()
        assertEquals(1, RecordingWifiP2pManager.groupsCreated)
        // An indeterminate progress indicator is expected between the group request and the
        // arrival of the group info.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()

        formGroup()
        compose.onNodeWithText("Network name: DIRECT-cc").assertExists()
        compose.onNodeWithText("Passphrase: camerapass").assertExists()
    }

    @Test
    fun camerasOnTheGroupsNetworkPlayInTheGridUntilTheyStop() {
        startCamera("127.0.0.2")
        startCamera("127.0.0.3")
        launch(*RUNTIME_REQUIRED_WIFI_PERMISSIONS)
        formGroup()
        // The timeout is generous because the camera processes compile their source at start, and
        // each scan round waits 3 s plus the probe time.
        compose.waitUntil(30_000) {
            streamsShown() == setOf("http://127.0.0.2:81/stream", "http://127.0.0.3:81/stream")
        }
        // Killing one camera makes its probe fail on the next round, which shrinks the URL set and
        // removes its view.
        cameras.getValue("127.0.0.3").destroy()
        compose.waitUntil(30_000) { streamsShown() == setOf("http://127.0.0.2:81/stream") }
    }

    @Test
    fun dimsAMinuteAfterTheLastTapUnlessLyingFaceDown() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Without a default accelerometer, the sensor state would stay null, so one is added to
        // the shadow manager.
        shadowOf(sensorManager).addSensor(accelerometer)
        startCamera("127.0.0.2")
        launch(*RUNTIME_REQUIRED_WIFI_PERMISSIONS)
        formGroup()
        // Waits for a playing stream so that the dimming checks start from the normal screen.
        compose.waitUntil(30_000) { streamsShown().isNotEmpty() }
        assertEquals(1.0f, brightness())

        // Moving the compose main clock 61 s, just past a minute with no tap, is expected to dim
        // the screen to 0.1 and hide the streams.
        compose.mainClock.advanceTimeBy(61_000)
        assertEquals(0.1f, brightness())
        assertTrue(streamsShown().isEmpty())

        // The dimmed screen is expected to be the only clickable node; tapping it restores full
        // brightness and brings the streams back.
        compose.onNode(hasClickAction()).performClick()
        compose.waitUntil(30_000) { streamsShown().isNotEmpty() }
        assertEquals(1.0f, brightness())

        // A z of about -9.8 m/s² with x and y at zero is the accelerometer reading of a device
        // lying screen down. After another 61 s the screen must stay bright.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, -9.8f)).build())
        compose.mainClock.advanceTimeBy(61_000)
        assertEquals(1.0f, brightness())
    }
}
