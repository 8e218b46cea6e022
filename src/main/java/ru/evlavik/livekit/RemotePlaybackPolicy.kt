/*
 * Tracks playback gain and mute state for each remote user, where mute overrides any stored gain
 * and users never set play at 100.
 */
package ru.evlavik.livekit

class RemotePlaybackPolicy {
    private val gains = mutableMapOf<Long, Int>()
    private val muted = mutableSetOf<Long>()

    fun setVolume(uid: Long, volume: Int) {
        // Values are clamped, so 500 is stored as 400 and -5 as 0.
        gains[uid] = volume.coerceIn(0, 400)
    }

    fun setMuted(uid: Long, value: Boolean) {
        if (value) muted.add(uid) else muted.remove(uid)
    }

    fun volume(uid: Long) = if (uid in muted) 0 else gains[uid] ?: 100

    fun clear() {
        gains.clear()
        muted.clear()
    }
}
