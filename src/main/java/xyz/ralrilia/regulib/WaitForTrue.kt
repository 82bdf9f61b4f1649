/*
 * Offers two spellings of one wait; the extension only forwards its receiver.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Suspends until the flow holds true. */
internal suspend fun waitForTrue(flow: MutableStateFlow<Boolean>) {
    flow.first { it }
}

/**
 * Without a separate JVM name, the extension would compile to the same signature as the plain
 * function.
 */
@JvmName("waitForTrueOf")
internal suspend fun MutableStateFlow<Boolean>.waitForTrue() = waitForTrue(this)
