/*
 * Joins a LiveKit room once for a voice session, holds it until the session ends, and returns
 * whether the caller should try again. Room events are sent to handle for the whole call by a
 * child coroutine. After connecting, the session must still be active and allowed to subscribe.
 * Then join state is reported, existing remotes are remembered and volume is polled until
 * session.terminal completes.
 */
package ru.evlavik.livekit

import android.os.SystemClock
import android.util.Log
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal suspend fun VoiceBridge.connectOnce(
    room: Room,
    admission: VoiceBridge.Admission,
    session: VoiceBridge.Session,
    requestedAt: Long,
    rejoin: Boolean,
    account: String,
): Boolean {
    return coroutineScope {
        // Collecting never ends by itself, so finally must cancel this job or coroutineScope would
        // wait forever.
        val eventJob = launch { room.events.collect { event: RoomEvent -> handle(session, event) } }
        try {
            val connectAt = SystemClock.elapsedRealtime()
            room.connect(url = admission.server, token = admission.token)
            // The session can stop being active during the suspending connect; false means no
            // retry.
            if (!active(session)) return@coroutineScope false
            // Null permissions count as not permitted; error throws IllegalStateException out of
            // this call.
            if (room.localParticipant.permissions?.canSubscribe != true) {
                error("Voice listening not permitted")
            }
            val joinedAt = SystemClock.elapsedRealtime()
            Log.i("EvlaVikLiveKit", "SDK connected elapsed_ms=${joinedAt - connectAt} join_total_ms=${joinedAt - requestedAt} rejoin=$rejoin")
            if (rejoin) {
                transition(session, 3, 15)
            } else {
                emit(
                    session,
                    "onLocalUserRegistered_1922dd1",
                    JSONObject().put("uid", uid(account)).put("userAccount", account),
                )
                transition(session, 3, 1)
                // Clamped to fit an Int: a negative difference becomes 0 and one above
                // Int.MAX_VALUE becomes Int.MAX_VALUE.
                emit(
                    session,
                    "onJoinChannelSuccess_263e4cd",
                    JSONObject().put("elapsed", (joinedAt - requestedAt).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()),
                )
                voiceVolumeKeys(true)
            }
            session.joined = true
            room.remoteParticipants.values.forEach { remember(session, it) }
            applyGain(session)
            requestMicrophone(session)
            // Poll volumes every interval (250 ms when disabled) until the session ends
            while (scope.isActive && active(session) && !session.terminal.isCompleted) {
                val interval = synchronized(lock) { volumeInterval }
                // Returns early once terminal completes; with interval 0 this only rechecks every
                // 250 ms and skips volume.
                withTimeoutOrNull(if (interval > 0L) interval else 250L) { session.terminal.await() }
                if (interval > 0L && active(session)) volume(session)
            }
            // Null when the loop ended because the scope or the session stopped being active.
            val reason: DisconnectReason? = if (session.terminal.isCompleted) session.terminal.await() else null
            // A retryable reason alone is not enough; the session must have joined and must still
            // be active.
            val retry = session.joined && reason != null && retryable(reason) && active(session)
            if (retry) dropRemotes(session)
            retry
        } finally {
            // NonCancellable lets the join finish even when this coroutine is being cancelled.
            withContext(NonCancellable) { eventJob.cancelAndJoin() }
        }
    }
}
