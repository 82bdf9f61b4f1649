/*
 * Shows one full-screen Compose view for a Wi-Fi group whose content comes from three view-model
 * flows: group info, Wi-Fi state and the set of reachable MJPEG streams. The screen stays on,
 * locks to sensor landscape and goes immersive before anything else is drawn. Access point setup
 * waits until all runtime Wi-Fi permissions are granted. The accelerometer and a tap counter
 * decide whether the device counts as active. That flag sets screen brightness and whether each
 * stream tile plays video or shows a blank tappable surface.
 */
package xyz.ralrilia.closecircuit

import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.ralrilia.closecircuit.ui.theme.CloseCircuitTheme
import xyz.ralrilia.regulib.compose.KeepScreenOn
import xyz.ralrilia.regulib.compose.WithBrightness
import xyz.ralrilia.regulib.compose.WithDesiredOrientation
import xyz.ralrilia.regulib.compose.ImmersiveFullscreenContent
import xyz.ralrilia.regulib.compose.components.DynamicColumnRowGridLayout
import xyz.ralrilia.regulib.compose.components.MjpegView
import xyz.ralrilia.regulib.compose.rememberSensorState
import xyz.ralrilia.regulib.compose.rememberDurationSinceComposition
import xyz.ralrilia.regulib.showToast
import xyz.ralrilia.regulib.wifi.RUNTIME_REQUIRED_WIFI_PERMISSIONS
import kotlin.time.Duration.Companion.seconds

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate ties the view model to this activity, so its flows and setup state
     * survive recreation such as rotation.
     */
    private val closeCircuitViewModel: CloseCircuitViewModel by viewModels()

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CloseCircuitTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    KeepScreenOn()
                    WithDesiredOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    ImmersiveFullscreenContent()

                    val groupInfo by closeCircuitViewModel.groupInfoState.collectAsState()
                    val wifiEnabled by closeCircuitViewModel.wifiState.collectAsState()
                    val accessibleMjpegStreams by closeCircuitViewModel.accessibleMjpegStreams.collectAsState()

                    val context = LocalContext.current

                    // The callback toasts only if at least one returned permission was denied; an
                    // empty result map shows nothing.
                    val permissionState = rememberMultiplePermissionsState(RUNTIME_REQUIRED_WIFI_PERMISSIONS.toList()) { permissions ->
                        if (permissions.isNotEmpty() && permissions.any { !it.value }) {
                            context.showToast("Permissions are required to continue")
                        }
                    }

                    val allPermissionsGranted = permissionState.allPermissionsGranted

                    // Keyed on the grant flag, so the effect reruns each time that flag changes.
                    // On first composition without permissions it opens the request dialog. Once
                    // everything is granted it runs again and calls setupAp on the main
                    // dispatcher.
                    LaunchedEffect(allPermissionsGranted) {
                        if (permissionState.allPermissionsGranted) {
                            withContext(Dispatchers.Main) {
                                closeCircuitViewModel.setupAp()
                            }
                        } else {
                            permissionState.launchMultiplePermissionRequest()
                        }
                    }

                    val sensorState = rememberSensorState(sensorType = Sensor.TYPE_ACCELEROMETER)

                    // device lies screen-down when the z acceleration is strongly negative
                    val isFlipped by remember {
                        // derivedStateOf limits recomposition to changes of the boolean rather
                        // than every sensor sample. With no reading yet, z defaults to 0 and the
                        // device counts as upright. For example, z = -9.8 counts as flipped, while
                        // z = -2.5 does not.
                        derivedStateOf {
                            (sensorState.value?.values?.get(2) ?: 0f) < -3f
                        }
                    }

                    // Only read as a key for flipDuration; each tap on a dimmed tile changes it.
                    var taps by remember {
                        mutableStateOf(0)
                    }
                    val flipDuration by rememberDurationSinceComposition(isFlipped, taps)

                    // stays active while flipped, otherwise for a minute after the last flip or tap
                    val isDeviceActive = if (isFlipped) {
                        true
                    } else {
                        // A null duration counts as active. For example, 45 s gives true and full
                        // brightness, while 75 s gives false and brightness 0.1.
                        flipDuration?.let { it < 60.seconds } ?: true
                    }

                    WithBrightness(brightness = if (isDeviceActive) 1.0f else 0.1f)

                    Box(modifier = Modifier.fillMaxSize()) {
                        // This modifier centres and pads only the text and spinner cases; the
                        // stream grid and network screen ignore it.
                        groupInfo.let { wifiInfo ->
                            val modifier: Modifier = Modifier
                                .padding(16.dp)
                                .align(Alignment.Center)

                            // Reachable streams take priority over everything else, so the grid
                            // replaces the network screen even while group info is still present.
                            if (accessibleMjpegStreams.isNotEmpty()) {
                                DynamicColumnRowGridLayout(
                                    Modifier.fillMaxSize(),
                                    accessibleMjpegStreams.toList(),
                                ) { client, itemModifier ->
                                    Box(
                                        modifier = itemModifier.background(Color.DarkGray)
                                    ) {
                                        // While inactive, MjpegView leaves the composition and its
                                        // stream is no longer drawn. Tapping the blank surface
                                        // that replaces it increments taps, which feeds
                                        // flipDuration.
                                        if (isDeviceActive) {
                                            MjpegView(
                                                Modifier.fillMaxSize(),
                                                client
                                            )
                                        } else {
                                            Surface(onClick = {
                                                taps++
                                            }, modifier = Modifier.fillMaxSize()) {

                                            }
                                        }
                                    }
                                }
                            } else if (wifiInfo != null) {
                                // Reached only when no stream is reachable yet and group info
                                // exists.
                                WifiNetworkScreen(
                                    wifiInfo.networkName,
                                    wifiInfo.passphrase
                                )
                            } else if (!wifiEnabled) {
                                // Shown only when there is no group info and Wi-Fi is off. With
                                // Wi-Fi on and no group info yet, the spinner is shown instead.
                                Text("WiFi is not enabled; enable to continue", modifier = modifier)
                            } else {
                                CircularProgressIndicator(
                                    modifier = modifier
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
