/*
 * Decides whether a dropped session should be rejoined, from a fixed set of retryable reason
 * names, a backoff delay table and a five-minute window after the drop.
 */
package ru.evlavik.livekit

object RejoinPolicy {
    private val retryable = setOf(
        "UNKNOWN_REASON",
        "SERVER_SHUTDOWN",
        "STATE_MISMATCH",
        "JOIN_FAILURE",
        "MIGRATION",
        "SIGNAL_CLOSE",
        "CONNECTION_TIMEOUT",
        "MEDIA_FAILURE",
    )
    private val delays = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
    const val WINDOW_MS = 5 * 60_000L

    fun retryable(reason: String) = reason in retryable
    /**
     * Failure counts are clamped to the table, so 0 gives 1,000 ms and 4 or more gives 15,000 ms.
     */
    fun delayMs(failures: Int) = delays[failures.coerceIn(0, delays.size - 1)]
    fun withinWindow(droppedAt: Long, now: Long) = (now - droppedAt) <= WINDOW_MS
}
