/*
 * Runs all three VoiceBridge session steps as one function value over a session: volume,
 * microphone request and gain.
 */
package ru.evlavik.livekit

internal object VolumeMicrophoneGain : (VoiceBridge.Session) -> Unit {
    /**
     * Gain is applied last, after the volume and the microphone request.
     */
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.volume(session)
        VoiceBridge.requestMicrophone(session)
        VoiceBridge.applyGain(session)
    }
}
