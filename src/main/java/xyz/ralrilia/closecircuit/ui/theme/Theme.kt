/*
 * Wraps content in MaterialTheme with its default colours, type and shapes.
 */
package xyz.ralrilia.closecircuit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun CloseCircuitTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
