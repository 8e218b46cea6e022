package ru.evlavik.livekit

import kotlinx.coroutines.sync.withLock

// Applies the microphone state for this session while holding the audio lock.
internal suspend fun VoiceBridge.Session.requestMicrophone() {
    // Holding audioMutex keeps concurrent microphone requests from interleaving.
    VoiceBridge.audioMutex.withLock {
        VoiceBridge.applyMicrophoneLocked(this)
    }
}
