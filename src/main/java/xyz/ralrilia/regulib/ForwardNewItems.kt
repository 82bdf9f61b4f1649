/*
 * Relays each item collected from this shared flow into the producer's channel, then records it in
 * alreadyEmittedItems.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow

suspend fun <T : Any?> MutableSharedFlow<T>.forwardNewItems(
    scope: ProducerScope<T>,
    alreadyEmittedItems: MutableList<T>
) {
    // Suspends until cancelled, since collecting a shared flow never completes normally.
    collect { result ->
        scope.channel.send(result)
        alreadyEmittedItems.add(result)
    }
}
