package ru.evlavik.livekit

import kotlinx.coroutines.sync.withLock

// Closes the microphone first, then releases the room while holding the audio lock.
internal suspend fun connectOnceRelease(session: VoiceBridge.Session) {
    session.microphone.close()
    // The room is released only while audioMutex is held, after the microphone is closed.
    VoiceBridge.audioMutex.withLock { session.room.release() }
}
