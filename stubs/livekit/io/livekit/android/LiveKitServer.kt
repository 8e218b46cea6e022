// Stand-in for a LiveKit server, in this process: it mints participant tokens, carries what each connected Room
// publishes to the others in its room, and acts on a participant as a server does (speaking, drops, connection
// blips, permission changes).
package io.livekit.android

import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LiveKitServer {
    private class Grant(val room: String, val identity: String, val canPublish: Boolean, val canSubscribe: Boolean)

    private const val MICROPHONE = "microphone"
    private val grants = ConcurrentHashMap<String, Grant>()
    private val roomOf = linkedMapOf<Room, String>()

    /**
     * Tokens are random UUIDs looked up in grants, not signed JWTs as a LiveKit server issues, so
     * only tokens minted by this object in this process are accepted.
     */
    fun mintToken(room: String, identity: String, canPublish: Boolean, canSubscribe: Boolean): String =
        UUID.randomUUID().toString().also { grants[it] = Grant(room, identity, canPublish, canSubscribe) }

    fun setSpeaking(identity: String, speaking: Boolean) = clients(identity).forEach { client ->
        client.localParticipant.isSpeaking = speaking
        mirrors(client) { _, remote -> remote.isSpeaking = speaking }
        (peers(client) + client).forEach { it.post(RoomEvent.ActiveSpeakersChanged()) }
    }

    fun drop(identity: String, reason: DisconnectReason) = clients(identity).forEach { leave(it, reason) }

    fun reconnect(identity: String) = clients(identity).forEach { client ->
        client.post(RoomEvent.Reconnecting())
        client.post(RoomEvent.Reconnected())
    }

    fun setPermissions(identity: String, canPublish: Boolean, canSubscribe: Boolean) = clients(identity).forEach { client ->
        val local = client.localParticipant
        val permissions = ParticipantPermission(canPublish, canSubscribe)
        local.permissions = permissions
        client.post(RoomEvent.ParticipantPermissionsChanged(local, permissions))
        if (canPublish) return@forEach
        local.publications.remove(MICROPHONE)?.let { client.post(RoomEvent.TrackUnpublished(it, local)) }
        mirrors(client) { peer, remote ->
            remote.publications.remove(MICROPHONE)?.let { peer.post(RoomEvent.TrackUnpublished(it, remote)) }
        }
    }

    internal fun join(client: Room, token: String) {
        val grant = grants[token] ?: error("Token not minted by this server")
        val local = client.localParticipant
        local.identity = Participant.Identity(grant.identity)
        local.permissions = ParticipantPermission(grant.canPublish, grant.canSubscribe)
        val others = clientsIn(grant.room)
        roomOf[client] = grant.room
        for (peer in others) {
            val peerLocal = peer.localParticipant
            val remote = RemoteParticipant(requireNotNull(peerLocal.identity)).also { client.remotes[it.identity!!] = it }
            remote.isSpeaking = peerLocal.isSpeaking
            peerLocal.publications.forEach { (sid, publication) ->
                remote.publications[sid] = mirrorOf(publication)
                // Posts TrackSubscribed for each existing publication even when the joiner's grant
                // has canSubscribe false, which a LiveKit server would not subscribe.
                client.post(RoomEvent.TrackSubscribed(remote))
            }
            val newcomer = RemoteParticipant(local.identity!!).also { peer.remotes[local.identity!!] = it }
            peer.post(RoomEvent.ParticipantConnected(newcomer))
        }
    }

    internal fun leave(client: Room, reason: DisconnectReason) {
        mirrors(client) { peer, remote ->
            peer.remotes.remove(remote.identity)
            peer.post(RoomEvent.ParticipantDisconnected(remote))
        }
        if (roomOf.remove(client) == null) return
        client.remotes.clear()
        client.post(RoomEvent.Disconnected(reason))
    }

    /**
     * Publishes or unmutes without checking the local canPublish permission, whereas a LiveKit
     * server refuses a publish from a participant without it.
     */
    internal fun setMicrophone(client: Room, enabled: Boolean) {
        val local = client.localParticipant
        val publication = local.publications[MICROPHONE]
        if (publication == null) {
            if (!enabled) return
            val published = TrackPublication(LocalAudioTrack(), Track.Source.MICROPHONE)
            local.publications[MICROPHONE] = published
            mirrors(client) { peer, remote ->
                remote.publications[MICROPHONE] = mirrorOf(published)
                peer.post(RoomEvent.TrackSubscribed(remote))
            }
        } else if (publication.muted == enabled) {
            publication.muted = !enabled
            mirrors(client) { peer, remote ->
                remote.publications[MICROPHONE]?.muted = !enabled
                peer.post(if (enabled) RoomEvent.TrackUnmuted() else RoomEvent.TrackMuted())
            }
        }
    }

    private fun mirrorOf(publication: TrackPublication) =
        TrackPublication(RemoteAudioTrack(), publication.source).also { it.muted = publication.muted }

    private fun clientsIn(room: String) = roomOf.filterValues { it == room }.keys.toList()

    private fun clients(identity: String) = roomOf.keys.filter { it.localParticipant.identity?.value == identity }

    private fun peers(client: Room) = roomOf[client]?.let { room -> clientsIn(room).filter { it !== client } }.orEmpty()

    /** Runs the action for each other client in the room with its RemoteParticipant for this client. */
    private fun mirrors(client: Room, action: (Room, RemoteParticipant) -> Unit) {
        val identity = client.localParticipant.identity ?: return
        peers(client).forEach { peer -> peer.remotes[identity]?.let { action(peer, it) } }
    }
}
