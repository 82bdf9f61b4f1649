/*
 * Bridges a SensorManager listener into Compose state. The listener is registered when the effect
 * starts and removed when it is disposed, and it writes every event into one remembered state.
 */
package xyz.ralrilia.regulib.compose

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** The latest event of the default sensor of sensorType; null before the first one or with no such sensor. */
@Composable
fun rememberSensorState(sensorType: Int): State<SensorEvent?> {
    val context = LocalContext.current
    // The system hands the same SensorEvent object over again, so every event counts as a change.
    val state = remember { mutableStateOf<SensorEvent?>(null, neverEqualPolicy()) }
    // A new context or sensor type unregisters the old listener and registers a new one. The state
    // keeps the old sensor's last event until the new sensor reports.
    DisposableEffect(context, sensorType) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                state.value = event
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
        // With no default sensor of this type, nothing is registered and the state stays null.
        sensorManager.getDefaultSensor(sensorType)?.let {
            // SENSOR_DELAY_NORMAL asks for the slowest of the standard event rates.
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        onDispose { sensorManager.unregisterListener(listener) }
    }
    return state
}
