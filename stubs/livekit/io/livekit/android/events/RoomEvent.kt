// Stand-in for the LiveKit Android SDK's room events: what LiveKitServer sends to each connected Room.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

enum class DisconnectReason {
    UNKNOWN_REASON,
    CLIENT_INITIATED,
    SERVER_SHUTDOWN,
    STATE_MISMATCH,
    JOIN_FAILURE,
    MIGRATION,
    SIGNAL_CLOSE,
    CONNECTION_TIMEOUT,
    MEDIA_FAILURE,
}

/**
 * ActiveSpeakersChanged carries no speakers, TrackMuted and TrackUnmuted no participant or
 * publication, and TrackSubscribed no track or publication, unlike the SDK's events.
 */
sealed class RoomEvent {
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
    class ActiveSpeakersChanged : RoomEvent()
    class TrackMuted : RoomEvent()
    class TrackUnmuted : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackSubscribed(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantPermissionsChanged(val participant: Participant, val newPermissions: ParticipantPermission?) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
}

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (T) -> Unit) {
    events.collect { action(it) }
}
