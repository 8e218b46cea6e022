/*
 * Adapts VoiceBridge.clearIndicators into a function value taking a session.
 */
package ru.evlavik.livekit

internal object ClearIndicators : (VoiceBridge.Session) -> Unit {
    override fun invoke(session: VoiceBridge.Session) {
        VoiceBridge.clearIndicators(session)
    }
}
