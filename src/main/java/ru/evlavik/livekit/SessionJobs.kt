package ru.evlavik.livekit

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionJobs {
    private var job: Job? = null
    private val mutex = Mutex()

    /**
     * The mutex runs replacements one at a time; a stale session returns false before touching the
     * job.
     */
    suspend fun replace(
        isCurrent: () -> Boolean,
        start: (() -> Job)? = null,
    ): Boolean = mutex.withLock {
        if (!isCurrent()) return false
        job?.cancelAndJoin()
        job = null
        // The session may have changed while waiting for the old job to finish.
        if (!isCurrent()) return false
        // A null start just leaves no job running.
        job = start?.invoke()
        true
    }
}
