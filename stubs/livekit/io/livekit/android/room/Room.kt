// Stand-in for the LiveKit Android SDK's Room: a client of LiveKitServer in this process.
package io.livekit.android.room

import io.livekit.android.LiveKitServer
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * connect ignores its url and joins a room held in this process, unlike the SDK, which opens a
 * connection to the server at that address.
 */
class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private var released = false
    internal val remotes = linkedMapOf<Participant.Identity, RemoteParticipant>()

    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events = flow
    }

    internal fun post(event: RoomEvent) {
        if (!released) flow.tryEmit(event)
    }

    /** Refuses a token that LiveKitServer did not mint; otherwise joins the token's room. */
    suspend fun connect(url: String, token: String) = LiveKitServer.join(this, token)

    fun disconnect() = LiveKitServer.leave(this, DisconnectReason.CLIENT_INITIATED)

    fun release() {
        disconnect()
        released = true
    }
}
