/*
 * Checks the rules behind the voice session. These cover which disconnect reasons are retried, the
 * backoff and time window for rejoining, per-participant gain with mute overriding it, the
 * speaking activity level, and how SessionJobs and SessionOperation cancel earlier work. The
 * coroutine tests run on runBlocking's single thread, so each yield() is what lets a launched body
 * reach awaitCancellation before the next step.
 */
package ru.evlavik.unityhost

import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.evlavik.livekit.IrisSpeaking
import ru.evlavik.livekit.RejoinPolicy
import ru.evlavik.livekit.RemotePlaybackPolicy
import ru.evlavik.livekit.SessionJobs
import ru.evlavik.livekit.SessionOperation

/** The public rules that the jobs run through. */
@RunWith(RobolectricTestRunner::class)
class PoliciesTest {
    @Test
    fun rejoinPolicyRetriesServerSideReasonsWithClampedBackoffInAnInclusiveWindow() {
        assertTrue(listOf("UNKNOWN_REASON", "SERVER_SHUTDOWN", "SIGNAL_CLOSE", "JOIN_FAILURE", "MEDIA_FAILURE").all(RejoinPolicy::retryable))
        assertFalse(RejoinPolicy.retryable("CLIENT_INITIATED"))
        // Matching is case-sensitive, so a lowercase spelling of a retryable reason is refused.
        assertFalse(RejoinPolicy.retryable("signal_close"))
        // Attempts at or below 0 get 1000 ms, then the delay doubles per attempt (1→2000, 2→4000,
        // 3→8000); attempt 4 would be 16000 and is capped at 15000, as is 9.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 15_000L), listOf(-1, 0, 1, 2, 3, 4, 9).map(RejoinPolicy::delayMs))
        // The window is inclusive: exactly 300000 ms after the start still counts, one millisecond
        // more does not.
        assertTrue(RejoinPolicy.withinWindow(1_000, 1_000 + 5 * 60_000))
        assertFalse(RejoinPolicy.withinWindow(1_000, 1_001 + 5 * 60_000))
    }

    @Test
    fun remotePlaybackPolicyClampsGainAndMuteWins() {
        val policy = RemotePlaybackPolicy()
        assertEquals(100, policy.volume(7))
        // 900 is held to the 400 ceiling and -5 to the 0 floor, as the next assertion shows.
        policy.setVolume(7, 900)
        policy.setVolume(8, -5)
        assertEquals(listOf(400, 0), listOf(policy.volume(7), policy.volume(8)))
        // Mute forces 0 without losing the stored gain, which comes back as 400 once unmuted.
        policy.setMuted(7, true)
        assertEquals(0, policy.volume(7))
        policy.setMuted(7, false)
        assertEquals(400, policy.volume(7))
        policy.setMuted(9, true)
        // Clearing drops gains and mutes alike, including participant 9's mute with no gain set,
        // so both read the default 100.
        policy.clear()
        assertEquals(listOf(100, 100), listOf(policy.volume(7), policy.volume(9)))
    }

    @Test
    fun irisSpeakingIsFullOnlyWhenSpeakingAndAllowed() {
        // Only the pair where both flags are true gives 255; every other combination gives 0.
        assertEquals(listOf(255, 0, 0, 0), listOf(true to true, true to false, false to true, false to false).map { IrisSpeaking.activityVolume(it.first, it.second) })
    }

    @Test
    fun sessionJobsStartNothingForAStaleSession() = runBlocking {
        val jobs = SessionJobs()
        var started = 0
        // A stale check means the factory is never invoked and replace reports false.
        assertFalse(jobs.replace({ false }) { started++; Job() })
        var current = true
        // The finally block ties the session check to the old job: once that job is cancelled,
        // current reads false.
        val old = launch { try { awaitCancellation() } finally { current = false } }
        yield()
        assertTrue(jobs.replace({ true }) { old })
        // The stale check stops the factory from running, yet the job it would replace is still
        // cancelled.
        assertFalse(jobs.replace({ current }) { started++; Job() })
        assertTrue(old.isCancelled)
        assertEquals(0, started)
    }

    @Test
    fun sessionOperationReplacesTheRunningActionAndCloses() = runBlocking {
        val operation = SessionOperation(this)
        val ended = mutableListOf<String>()
        operation.replace { try { awaitCancellation() } finally { ended += "first" } }
        yield()
        operation.replace { try { awaitCancellation() } finally { ended += "second" } }
        yield()
        assertEquals(listOf("first"), ended)
        assertTrue(operation.running)
        // Close ends the running action before it returns, since "second" is recorded with no
        // yield in between.
        operation.close()
        assertEquals(listOf("first", "second"), ended)
        assertFalse(operation.running)
    }
}
