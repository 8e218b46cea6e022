package ru.evlavik.livekit

internal object MicrophoneGain8 : (VoiceBridge.Session) -> Unit {
    /**
     * Same as VolumeMicrophoneGain7 but without the volume step.
     */
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.requestMicrophone(session)
        VoiceBridge.applyGain(session)
    }
}
