/*
 * Keeps one current launched action in the given scope. Starting a new action cancels the previous
 * one, and close cancels it and waits for it to finish.
 */
package ru.evlavik.livekit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class SessionOperation(private val scope: CoroutineScope) {
    private var job: Job? = null

    /**
     * False when no action has started or the last one has completed or been cancelled.
     */
    val running: Boolean get() = job?.isActive == true

    fun replace(action: suspend () -> Unit) {
        // Cancel does not wait, so the old action may still be finishing when the new one starts.
        job?.cancel()
        job = scope.launch { action() }
    }

    suspend fun close() {
        job?.cancelAndJoin()
        job = null
    }
}
