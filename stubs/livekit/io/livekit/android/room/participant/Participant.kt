// Stand-in for the LiveKit Android SDK's participants and their permissions.
package io.livekit.android.room.participant

import io.livekit.android.LiveKitServer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class ParticipantPermission(
    val canPublish: Boolean,
    val canSubscribe: Boolean,
    val canPublishSources: List<Track.Source> = emptyList(),
)

open class Participant(identity: Identity? = null) {
    data class Identity(val value: String)

    internal val publications = linkedMapOf<String, TrackPublication>()

    var identity: Identity? = identity
        internal set
    var isSpeaking = false
        internal set
    var permissions: ParticipantPermission? = null
        internal set
    val trackPublications: Map<String, TrackPublication> get() = publications

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.values.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    /** Publishes or unmutes the microphone (true), or mutes it (false); the others see it as a remote track. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        LiveKitServer.setMicrophone(room, enabled)
        // Always true, even when nothing was published, whereas the SDK's setMicrophoneEnabled
        // returns false when it fails.
        return true
    }
}
