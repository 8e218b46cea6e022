/*
 * Calls only VoiceBridge.applyGain; it adds no volume step and no microphone request.
 */
package ru.evlavik.livekit

internal object ApplyGain : (VoiceBridge.Session) -> Unit {
    /**
     * Adapter so applyGain can be passed as a session callback.
     */
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.applyGain(session)
    }
}
