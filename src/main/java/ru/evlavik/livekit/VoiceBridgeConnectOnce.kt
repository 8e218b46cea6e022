package ru.evlavik.livekit

import android.os.SystemClock
import android.util.Log
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import kotlin.jvm.internal.Ref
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
    token: VoiceBridge.Admission,
    s: Ref.ObjectRef<VoiceBridge.Session>,
    requestedAt: Long,
    rejoin: Boolean,
    who: String,
    retry: Ref.BooleanRef,
) {
    coroutineScope {
        // Collection starts before connect so events raised while connecting reach handle.
        val eventJob = launch { room.events.collect { event: RoomEvent -> handle(s.element, event) } }
        try {
            val connectAt = SystemClock.elapsedRealtime()
            room.connect(url = token.server, token = token.token)
            // The session may have ended during connect; it then never becomes joined.
            if (!active(s.element)) return@coroutineScope
            if (room.localParticipant.permissions?.canSubscribe != true) {
                error("Voice listening not permitted")
            }
            val joinedAt = SystemClock.elapsedRealtime()
            Log.i("EvlaVikLiveKit", "SDK connected elapsed_ms=${joinedAt - connectAt} join_total_ms=${joinedAt - requestedAt} rejoin=$rejoin")
            if (rejoin) {
                transition(s.element, 3, 15)
            } else {
                emit(
                    s.element,
                    "onLocalUserRegistered_1922dd1",
                    JSONObject().put("uid", uid(who)).put("userAccount", who),
                )
                transition(s.element, 3, 1)
                emit(
                    s.element,
                    "onJoinChannelSuccess_263e4cd",
                    JSONObject().put("elapsed", (joinedAt - requestedAt).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()),
                )
                voiceVolumeKeys(true)
            }
            s.element.joined = true
            room.remoteParticipants.values.forEach { remember(s.element, it) }
            applyGain(s.element)
            requestMicrophone(s.element)
            // Poll volumes every interval (250 ms when disabled) until the session ends
            while (scope.isActive && active(s.element) && !s.element.terminal.isCompleted) {
                val interval = synchronized(lock) { volumeInterval }
                // The timed await wakes early when the session ends; with polling off (interval 0
                // or less) it waits 250 ms and measures nothing.
                withTimeoutOrNull(if (interval > 0L) interval else 250L) { s.element.terminal.await() }
                if (interval > 0L && active(s.element)) volume(s.element)
            }
            val reason: DisconnectReason? = if (s.element.terminal.isCompleted) s.element.terminal.await() else null
            // Retry only after a successful join, on a retryable reason, while the session is
            // still active.
            retry.element = s.element.joined && reason != null && retryable(reason) && active(s.element)
            if (retry.element) dropRemotes(s.element)
        } finally {
            // NonCancellable lets the collector be cancelled and joined even when this coroutine
            // is already cancelled; otherwise coroutineScope would wait on a collection that never
            // ends.
            withContext(NonCancellable) { eventJob.cancelAndJoin() }
        }
    }
}
