package ru.evlavik.livekit

// Runs the action only while the current session is still the one with this id and is active.
internal inline fun VoiceBridge.runForSession(id: Long, action: VoiceBridge.Session.() -> Unit) {
    // A stale or inactive session is skipped silently; the action never runs.
    current?.takeIf { it.id == id && VoiceBridge.active(it) }?.action()
}
