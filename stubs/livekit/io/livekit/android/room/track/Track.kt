// Stand-in for the LiveKit Android SDK's audio tracks and their publications.
package io.livekit.android.room.track

abstract class Track(val kind: Kind) {
    enum class Kind { AUDIO }

    enum class Source { MICROPHONE }
}

class LocalAudioTrack : Track(Kind.AUDIO) {
    /**
     * Fixed at true, whereas the SDK's track can be enabled and disabled.
     */
    val enabled = true
}

class RemoteAudioTrack : Track(Kind.AUDIO) {
    /** The last volume set, 1.0 until then. */
    var playbackVolume = 1.0
        private set

    fun setVolume(volume: Double) {
        playbackVolume = volume
    }
}

class TrackPublication(val track: Track?, val source: Track.Source) {
    val kind get() = track?.kind
    var muted = false
        internal set
}
