/*
 * Serves as the coroutine exception handler for one session's tasks: it logs the failure, mutes
 * and sets state 5 under the shared lock if no newer generation has started, then transitions the
 * matching session.
 */
package ru.evlavik.livekit

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class VoiceBridgeSessionErrorHandler(private val id: Long) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the exception's class name is logged, never its message.
        Log.e("EvlaVikLiveKit", "Session task failed: ${exception.javaClass.simpleName}")
        synchronized(VoiceBridge.lock) {
            // A newer session generation has started; ignore failures of the old one.
            if (VoiceBridge.generation.get() != id) return
            VoiceBridge.muted = true
            VoiceBridge.state = 5
        }
        // Runs outside the lock, so the id is checked again against whichever session is current
        // by then.
        VoiceBridge.current?.takeIf { it.id == id }?.let { VoiceBridge.transition(it, 5, 16) }
    }
}
