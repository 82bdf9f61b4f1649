/*
 * These emit no UI and act only through DisposableEffect, so they are composed next to the content
 * they affect. When a key changes, the old effect is disposed, restoring the old setting, before
 * the new value is applied.
 */
package xyz.ralrilia.regulib.compose

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Each of these changes the activity's window while it is in composition and puts back what it
// changed when it leaves.

@Composable
fun KeepScreenOn() {
    // The !! throws if this is composed where no activity is provided.
    val window = LocalActivity.current!!.window
    DisposableEffect(window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

@Composable
fun WithBrightness(brightness: Float) {
    val window = LocalActivity.current!!.window
    DisposableEffect(window, brightness) {
        // Because the old effect is disposed before the new one starts, previous is always the
        // value from before this composable took over. Going from 1.0 to 0.1 first restores the
        // original and then reads it again.
        val previous = window.attributes.screenBrightness
        // Assigning the attributes back, rather than only mutating them, is what makes the window
        // apply the change.
        window.attributes = window.attributes.apply { screenBrightness = brightness }
        onDispose { window.attributes = window.attributes.apply { screenBrightness = previous } }
    }
}

@Composable
fun WithDesiredOrientation(orientation: Int) {
    val activity = LocalActivity.current!!
    DisposableEffect(activity, orientation) {
        // The same save-and-restore order as brightness holds here, so re-keying never saves this
        // composable's own value.
        val previous = activity.requestedOrientation
        activity.requestedOrientation = orientation
        onDispose { activity.requestedOrientation = previous }
    }
}

/** Hides the system bars; a swipe shows them for a moment. */
@Composable
fun ImmersiveFullscreenContent() {
    val window = LocalActivity.current!!.window
    DisposableEffect(window) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Only the bars are shown again; systemBarsBehavior stays as set above.
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
