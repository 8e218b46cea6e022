/*
 * Requests the session's microphone, then applies gain, both through the shared VoiceBridge
 * helpers.
 */
package ru.evlavik.livekit

internal object MicrophoneGain : (VoiceBridge.Session) -> Unit {
    /**
     * Same as VolumeMicrophoneGain but without the volume step.
     */
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.requestMicrophone(session)
        VoiceBridge.applyGain(session)
    }
}
