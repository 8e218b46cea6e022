/*
 * Sets the session's volume and requests its microphone through VoiceBridge; unlike its siblings,
 * it applies no gain.
 */
package ru.evlavik.livekit

internal object VolumeAndMicrophone : (VoiceBridge.Session) -> Unit {
    /**
     * Volume is set first, then the microphone is requested.
     */
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.volume(session)
        VoiceBridge.requestMicrophone(session)
    }
}
