package ru.evlavik.livekit

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

// Closes the microphone first, then releases the room while holding the audio lock.
internal suspend fun connectOnceRelease(s: Ref.ObjectRef<VoiceBridge.Session?>) {
    s.element?.microphone?.close()
    // The room is released only while audioMutex is held, after the microphone is closed.
    VoiceBridge.audioMutex.withLock { s.element?.room?.release() }
}
