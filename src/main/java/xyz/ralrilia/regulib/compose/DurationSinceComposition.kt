/*
 * Measures elapsed time with the composition's frame clock rather than wall time, so a test's
 * frame clock drives it too.
 */
package xyz.ralrilia.regulib.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The time since this entered composition or since any of the keys last changed, refreshed about
 * once a second on the frame clock; null until first measured.
 */
@Composable
fun rememberDurationSinceComposition(vararg keys: Any?): State<Duration?> {
    val duration = remember { mutableStateOf<Duration?>(null) }
    // A key change cancels the old loop and takes a new start. The state keeps its last value
    // until the next frame, because remember has no keys.
    LaunchedEffect(*keys) {
        // The start is the time of the next frame, so the first value is 0. Each later value grows
        // by about a second plus one frame.
        val start = withFrameNanos { it }
        while (true) {
            duration.value = (withFrameNanos { it } - start).nanoseconds
            delay(1.seconds)
        }
    }
    return duration
}
