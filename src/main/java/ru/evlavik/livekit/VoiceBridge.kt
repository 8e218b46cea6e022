/*
 * Translates string-named engine commands with JSON arguments into operations on a LiveKit Room,
 * and reports results back as JSON event strings through nativeEmit. dispatch updates shared
 * settings under lock and answers at once with a result code. On initialize, leave, release and
 * join it bumps the generation counter and queues session changes on the main-thread scope;
 * connectSession then runs repeated connectOnce attempts, each with its own Session. Room events,
 * microphone publication, playback gain and volume indications all check active(session), so a
 * superseded session stops emitting once a newer generation or session replaces it. Remote
 * participants are reported under numeric uids hashed from their identity strings.
 */
package ru.evlavik.livekit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import io.livekit.android.LiveKit
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton state shared by every command and session coroutine; fields marked as settings are
 * read and written under lock, while per-attempt flags live on Session.
 */
object VoiceBridge {
    /**
     * Endpoint that exchange posts the join token, channel and account to; a reply outside
     * 200..299 is raised as AdmissionRejected.
     */
    private const val EXCHANGE = "https://portal.example/voice/livekit/token"

    /**
     * Refreshed to the application context on every dispatch; LiveKit.create, the RECORD_AUDIO
     * check and the class lookup in voiceVolumeKeys all read it.
     */
    private var app: Context? = null
    /**
     * Logs only the exception class name, so exception messages never reach the log.
     */
    private val errorHandler = object : CoroutineExceptionHandler {
        override val key = CoroutineExceptionHandler.Key

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("EvlaVikLiveKit", "Voice task failed: ${exception::class.java.simpleName}")
        }
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate can run a
     * launched block inline when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + errorHandler)
    /**
     * Incremented by initialize, leave, release and join; a join's session id is the value after
     * its increment, and active() compares against it.
     */
    internal val generation = AtomicLong()
    /**
     * Guards the settings fields and the accounts map.
     */
    internal val lock = Any()
    internal val audioMutex = Mutex()
    private val sessions = SessionJobs()

    private var initialized = false
    /**
     * Last connection state value set by dispatch, transition or a failed connect;
     * getConnectionState returns it, and capture and audibility both require the value 3.
     */
    internal var state = 1
    /**
     * Only 1 or 2 are accepted by setClientRole; captureAllowed requires 1.
     */
    private var role = 2
    /**
     * Starts true and is forced back to true by initialize, leave, release, join, disableAudio and
     * failSession, so the microphone stays off until the caller explicitly unmutes.
     */
    internal var muted = true
    private var disabled = false
    private var captureEnabled = true
    private var playbackMuted = false
    /**
     * Percent scale clamped to 0..400 by dispatch; applyGain divides it by 100.
     */
    private var playback = 100
    /**
     * Milliseconds between indications as set by the caller; 0 turns indications off, and any
     * positive value is clamped to 100..2000.
     */
    internal var volumeInterval = 250L
    /**
     * Channel and account of the latest accepted join; an empty channel means there is no previous
     * channel to silence.
     */
    private var channel = ""
    private var account = ""
    /**
     * Stream that was active before voiceVolumeKeys(true); it is kept across repeated calls, then
     * restored and cleared by voiceVolumeKeys(false).
     */
    private var savedVolumeStream: Int? = null
    internal var current: Session? = null
    /**
     * Uid to account lookup for getUserInfoByUid. Key 0 and the hashed local uid both map to the
     * local account, and remember and forget maintain the remote entries.
     */
    private val accounts = linkedMapOf<Long, String>()
    private val perUserGain = RemotePlaybackPolicy()

    /**
     * Server address and room token parsed from the admission reply.
     */
    internal data class Admission(val server: String, val token: String)

    /**
     * Carries the HTTP status; connectOnce never retries after this error.
     */
    internal class AdmissionRejected(val status: Int) : Exception("Voice admission rejected")

    /**
     * Result of one connectOnce: whether that attempt reached joined, and whether connectSession
     * should try again.
     */
    private class Attempt(val joined: Boolean, val retry: Boolean)

    /**
     * One connection attempt. announced is the set passed in by connectSession, so it carries
     * reported remotes across rejoins. microphone runs in the owner job, so cancelling the attempt
     * cancels pending microphone work, and terminal completes once with the disconnect reason.
     */
    internal data class Session(
        val id: Long,
        val channel: String,
        val account: String,
        val room: Room,
        val owner: Job,
        val announced: MutableSet<String> = linkedSetOf(),
        val microphone: SessionOperation = SessionOperation(CoroutineScope(owner + Dispatchers.Main.immediate)),
        val terminal: CompletableDeferred<DisconnectReason> = CompletableDeferred(),
        var joined: Boolean = false,
        var microphoneReady: Boolean = false,
        var microphoneRequestedAt: Long = 0,
    )

    // FNV-1a over the UTF-8 account, folded to a positive non-zero 31-bit uid.
    internal fun uid(value: String): Long {
        var hash = 2166136261L
        for (b in value.toByteArray(Charsets.UTF_8)) {
            hash = ((b.toLong() and 0xffL) xor hash) * 16777619L and 0xffffffffL
        }
        // Masking keeps the low 31 bits. A hash of 0x80000000 masks to 0 and is returned as 1, so
        // no remote uid collides with key 0, which is reserved for the local speaker.
        val folded = hash and 0x7fffffffL
        return if (folded == 0L) 1L else folded
    }

    /**
     * Success is 0; dispatch returns negative codes for rejected or unsupported commands.
     */
    private fun result(value: Int = 0): String = JSONObject().put("result", value).toString()

    /**
     * Attached to every event so the receiver can match it to a channel and local uid.
     */
    private fun connection(nextChannel: String, nextAccount: String): JSONObject =
        JSONObject().put("channelId", nextChannel).put("localUid", uid(nextAccount))

    internal fun active(session: Session): Boolean = generation.get() == session.id && current === session

    /**
     * Events from a session that is no longer active are dropped before the connection object is
     * added.
     */
    internal fun emit(session: Session, suffix: String, payload: JSONObject) {
        if (!active(session)) return
        payload.put("connection", connection(session.channel, session.account))
        nativeEmit("RtcEngineEventHandler_$suffix", payload.toString())
    }

    /**
     * The state is written only while the session is active. Leaving state 3 while joined first
     * zeroes the speaker levels, so the receiver is not left showing stale activity.
     */
    internal fun transition(session: Session, next: Int, reason: Int) {
        synchronized(lock) {
            if (!active(session)) return
            state = next
        }
        if (next != 3 && session.joined) clearIndicators(session)
        emit(session, "onConnectionStateChanged_4075a9c", JSONObject().put("state", next).put("reason", reason))
    }

    /**
     * Defers the action to the scope. It passes the generation captured at the start of dispatch,
     * so work meant for a session that has since been replaced can be skipped.
     */
    private fun forSession(id: Long, action: (Session) -> Unit) {
        scope.launch { runForSession(id, action) }
    }

    /**
     * Errors from an outdated generation are swallowed silently; only those from the current
     * generation are logged.
     */
    internal fun sessionError(id: Long): CoroutineExceptionHandler = CoroutineExceptionHandler { _, error ->
        if (generation.get() == id) {
            Log.e("EvlaVikLiveKit", "Voice session failed: ${error::class.java.simpleName}")
        }
    }

    @JvmStatic
    fun dispatch(context: Context, event: String, text: String): String {
        app = context.applicationContext
        val args = try {
            // Empty text counts as {}; malformed JSON returns -2 and changes no state.
            JSONObject(text.ifEmpty { "{}" })
        } catch (error: Exception) {
            return result(-2)
        }

        synchronized(lock) {
            // Taken before any increment in this call, so forSession targets the session that was
            // current when the command arrived.
            val source = generation.get()
            when {
                event == "RtcEngine_initialize_0320339" -> {
                    val oldChannel = channel
                    val oldAccount = account
                    // Keeps only the remote uids, dropping key 0 and the local hash, so
                    // emitSilence can zero each remote speaker under the old connection.
                    val oldUsers = accounts.keys.filter { it != 0L && it != uid(oldAccount) }
                    val nextGeneration = generation.incrementAndGet()
                    initialized = true
                    state = 1
                    role = 2
                    muted = true
                    disabled = false
                    captureEnabled = true
                    playbackMuted = false
                    channel = ""
                    account = ""
                    accounts.clear()
                    perUserGain.clear()
                    // Silences the old channel, then replaces session work with a guard for the
                    // new generation, which leaves nothing connected.
                    scope.launch {
                        emitSilence(oldChannel, oldAccount, oldUsers)
                        sessions.replace(GenerationGuard(nextGeneration))
                    }
                }
                // Leave and release reset role, mute and state but keep channel, account and
                // accounts. onLeaveChannel is emitted with zeroed stats only when sessions.replace
                // returns true.
                event == "RtcEngine_release" || event.startsWith("RtcEngine_leaveChannel") -> {
                    val oldChannel = channel
                    val oldAccount = account
                    val oldUsers = accounts.keys.filter { it != 0L && it != uid(oldAccount) }
                    val nextGeneration = generation.incrementAndGet()
                    role = 2
                    muted = true
                    state = 1
                    // Only release clears initialized, so a join after a plain leave is still
                    // accepted.
                    if (event == "RtcEngine_release") initialized = false
                    scope.launch {
                        emitSilence(oldChannel, oldAccount, oldUsers)
                        if (sessions.replace(GenerationGuard(nextGeneration))) {
                            current = null
                            nativeEmit("RtcEngineEventHandler_onLeaveChannel_c8e730d", JSONObject()
                                .put("connection", connection(oldChannel, oldAccount))
                                .put("stats", JSONObject().put("duration", 0).put("txBytes", 0).put("rxBytes", 0).put("userCount", 1))
                                .toString())
                        }
                    }
                }
                event == "RtcEngine_joinChannelWithUserAccount_0e4f59e" -> {
                    val nextChannel = args.optString("channelId")
                    val nextAccount = args.optString("userAccount")
                    val token = args.optString("token")
                    // Rejected joins return -2 before the generation is bumped, so the current
                    // session continues untouched.
                    if (!initialized || nextChannel.isBlank() || nextAccount.isBlank() || token.isBlank()) {
                        return result(-2)
                    }
                    val oldChannel = channel
                    val oldAccount = account
                    // Computed before accounts is cleared below, because the clear would remove
                    // the old remote uids.
                    val oldUsers = accounts.keys.filter { it != 0L && it != uid(oldAccount) }
                    val sessionId = generation.incrementAndGet()
                    // Captured here so the elapsed value in onJoinChannelSuccess covers
                    // admission and connect, not just the SDK connect.
                    val requestedAt = SystemClock.elapsedRealtime()
                    channel = nextChannel
                    account = nextAccount
                    state = 2
                    muted = true
                    accounts.clear()
                    perUserGain.clear()
                    // Key 0 answers getUserInfoByUid for the local user alongside its hashed uid.
                    accounts[0L] = nextAccount
                    accounts[uid(nextAccount)] = nextAccount
                    scope.launch {
                        // Skipped when there was no earlier join, since emitSilence would emit
                        // nothing for an empty channel anyway.
                        if (oldChannel.isNotEmpty()) emitSilence(oldChannel, oldAccount, oldUsers)
                        sessions.replace(
                            GenerationGuard(sessionId),
                            ConnectLaunch(sessionId, nextChannel, nextAccount, token, requestedAt),
                        )
                    }
                }
                // Token renewal is unsupported and answered with -4.
                event.startsWith("RtcEngine_renewToken") -> return result(-4)
                event.startsWith("RtcEngine_getConnectionState") -> return result(state)
                event == "RtcEngine_setClientRole_3426fa6" -> {
                    // A missing role defaults to 2; any value other than 1 or 2 returns -2 and
                    // leaves role unchanged.
                    val next = args.optInt("role", 2)
                    if (next != 1 && next != 2) return result(-2)
                    // Saved before the overwrite so the event can report both the old and the new
                    // role.
                    val previous = role
                    role = next
                    forSession(source) { session ->
                        emit(session, "onClientRoleChanged_2acaf10", JSONObject()
                            .put("oldRole", previous)
                            .put("newRole", next)
                            .put("newRoleOptions", JSONObject().put("audienceLatencyLevel", 2)))
                        volume(session); requestMicrophone(session)
                    }
                }
                event == "RtcEngine_muteLocalAudioStream_5039d15" -> {
                    // flag accepts booleans, numbers and strings; a missing key counts as muting.
                    muted = args.flag("mute", true)
                    forSession(source, VolumeAndMicrophone)
                }
                event.startsWith("RtcEngine_enableLocalAudio") -> {
                    // A missing enabled key disables capture.
                    captureEnabled = args.flag("enabled", false)
                    forSession(source, VolumeAndMicrophone)
                }
                event.startsWith("RtcEngine_disableAudio") -> {
                    // Also forces muted, and enableAudio does not undo it, so the caller must
                    // unmute again after re-enabling.
                    disabled = true; muted = true
                    forSession(source, VolumeMicrophoneGain)
                }
                event == "RtcEngine_enableAudio" -> {
                    disabled = false
                    forSession(source, MicrophoneGain)
                }
                event.startsWith("RtcEngine_adjustPlaybackSignalVolume") -> {
                    // Missing volume means 100; 500 becomes 400 and -5 becomes 0.
                    playback = args.optInt("volume", 100).coerceIn(0, 400)
                    forSession(source, ApplyGain)
                }
                event.startsWith("RtcEngine_adjustUserPlaybackSignalVolume") -> {
                    perUserGain.setVolume(args.optLong("uid"), args.optInt("volume", 100))
                    forSession(source, ApplyGain)
                }
                event.startsWith("RtcEngine_muteAllRemoteAudioStreams") -> {
                    playbackMuted = args.flag("mute", true)
                    forSession(source, ApplyGain)
                }
                event.startsWith("RtcEngine_muteRemoteAudioStream") -> {
                    perUserGain.setMuted(args.optLong("uid"), args.flag("mute", true))
                    forSession(source, ApplyGain)
                }
                event == "RtcEngine_enableAudioVolumeIndication_39794a0" -> {
                    val requested = args.optLong("interval", 250)
                    // Examples: 50 becomes 100, 5000 becomes 2000, and 0 or -1 becomes 0, which
                    // turns indications off.
                    volumeInterval = if (requested <= 0) 0L else requested.coerceIn(100L, 2000L)
                    // Only turning indications off zeroes the existing levels; a new positive
                    // interval waits for the next volume call.
                    if (volumeInterval == 0L) forSession(source, ClearIndicators)
                }
                event == "RtcEngine_getUserInfoByUid_6b7aee8" -> {
                    val target = args.optLong("uid", 0L)
                    // Uid 0 resolves to the local account; an unknown uid returns -2.
                    val accountValue = accounts[target] ?: return result(-2)
                    return JSONObject()
                        .put("result", 0)
                        .put("userInfo", JSONObject().put("uid", target).put("userAccount", accountValue))
                        .toString()
                }
                // Fixed reply; no real engine handle exists behind this bridge.
                event.startsWith("RtcEngine_getNativeHandle") ->
                    return JSONObject().put("result", 1).put("native_handle_str", "1").toString()
                // Returns -7 until initialize has been received.
                event == "RtcEngine_setLogLevel_f125d83" -> return result(if (initialized) 0 else -7)
                event.startsWith("RtcEngine_setDefaultAudioRouteToSpeakerphone") -> {}
                event.startsWith("RtcEngine_disableVideo") || event.startsWith("RtcEngine_stopPreview") -> {}
                // Enabling video is refused with -4; disabling it succeeds as a no-op.
                event.startsWith("RtcEngine_enableLocalVideo") ->
                    return result(if (args.flag("enabled", false)) -4 else 0)
                // Accepted and ignored, returning 0 through the common path below.
                event.startsWith("RtcEngine_setAppType") ||
                    event.startsWith("RtcEngine_setParameters") ||
                    event.startsWith("RtcEngine_registerEventHandler") ||
                    event.startsWith("RtcEngine_setAINSMode") ||
                    event.startsWith("RtcEngine_setChannelProfile") ||
                    event.startsWith("RtcEngine_setAudioProfile") ||
                    event.startsWith("RtcEngine_setPlaybackAudioFrameParameters") ||
                    event.startsWith("MediaEngine_registerAudioFrameObserver") ||
                    event.startsWith("MediaEngine_unregisterAudioFrameObserver") -> {}
                else -> {
                    // The event name is logged so unsupported commands are visible; the caller
                    // gets -4.
                    Log.w("EvlaVikLiveKit", "Unsupported Iris command: $event")
                    return result(-4)
                }
            }
        }
        // Reached by every branch that did not return early.
        return result()
    }

    /**
     * Keeps one join alive by looping over connectOnce until the generation changes, an attempt
     * asks not to retry, or the rejoin window runs out.
     */
    internal suspend fun connectSession(
        sessionId: Long,
        nextChannel: String,
        nextAccount: String,
        token: String,
        requestedAt: Long,
    ) {
        // Shared by every attempt, so remotes announced before a drop are not announced again
        // after a rejoin.
        val knownUsers = linkedSetOf<String>()
        var joined = false
        var backoffStartedAt = 0L
        var attempts = 0
        var exhausted = false
        try {
            while (generation.get() == sessionId) {
                val attempt = connectOnce(
                    sessionId,
                    nextChannel,
                    nextAccount,
                    token,
                    requestedAt,
                    joined,
                    knownUsers,
                )
                // A successful join resets the backoff, so each later drop starts a fresh window
                // and delay sequence.
                if (attempt.joined) {
                    joined = true
                    attempts = 0
                    backoffStartedAt = 0
                }
                if (!attempt.retry || generation.get() != sessionId) break
                val now = SystemClock.elapsedRealtime()
                // The window starts at the first failure since the last successful join.
                if (backoffStartedAt == 0L) backoffStartedAt = now
                if (!RejoinPolicy.withinWindow(backoffStartedAt, now)) {
                    exhausted = true
                    break
                }
                // attempts starts at 0, so the first rejoin uses RejoinPolicy.delayMs(0).
                val delayMs = RejoinPolicy.delayMs(attempts)
                attempts++
                Log.i("EvlaVikLiveKit", "Voice dropped, rejoining attempt=$attempts delay_ms=$delayMs")
                delay(delayMs)
            }
            // No Session exists at this point, so state 5 with reason 16 is written and emitted
            // directly, guarded only by the generation.
            if (exhausted && generation.get() == sessionId) {
                Log.w("EvlaVikLiveKit", "Voice rejoin window exhausted")
                synchronized(lock) { state = 5 }
                nativeEmit("RtcEngineEventHandler_onConnectionStateChanged_4075a9c", JSONObject()
                    .put("connection", connection(nextChannel, nextAccount))
                    .put("state", 5)
                    .put("reason", 16)
                    .toString())
            }
        } finally {
            // A leave cancels the attempt that holds the session before it reports joined, so the
            // keys are restored on every end; with nothing saved this changes nothing.
            voiceVolumeKeys(false)
        }
    }

    /**
     * Runs one admission and connect cycle. The Session is created only after admission, and the
     * cleanup in finally always disconnects the room it creates.
     */
    private suspend fun connectOnce(
        sessionId: Long,
        nextChannel: String,
        nextAccount: String,
        token: String,
        requestedAt: Long,
        rejoin: Boolean,
        knownUsers: MutableSet<String>,
    ): Attempt {
        var session: Session? = null
        var retry = false
        try {
            val admissionStarted = SystemClock.elapsedRealtime()
            // The network exchange runs on the IO dispatcher, off the main thread.
            val admission = withContext(Dispatchers.IO) { exchangeAdmission(token, nextChannel, nextAccount) }
            // A leave or new join during admission abandons the attempt without a retry or a room.
            if (generation.get() != sessionId) {
                return Attempt(joined = false, retry = false)
            }
            val admissionElapsed = SystemClock.elapsedRealtime() - admissionStarted
            Log.i("EvlaVikLiveKit", "Voice admission ready elapsed_ms=$admissionElapsed")

            val room = LiveKit.create(requireNotNull(app))
            // The calling coroutine's Job becomes the session owner, so the microphone scope ends
            // with this attempt.
            val owner = requireNotNull(coroutineContext[Job])
            val value = Session(sessionId, nextChannel, nextAccount, room, owner, knownUsers)
            session = value
            // Assigned before transition, because active() requires current to be this session.
            current = value
            // Only the first attempt reports state 2 with reason 0; a rejoin keeps the state
            // already reported.
            if (!rejoin) transition(value, 2, 0)
            retry = connectOnce(room, admission, value, requestedAt, rejoin, nextAccount)
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than handled, so the failure branch below never
            // treats it as an error.
            throw CancellationException("voice session replaced")
        } catch (error: Exception) {
            Log.e("EvlaVikLiveKit", "Voice connection failed: ${error::class.java.simpleName}")
            // Only rejoin attempts retry; a failed first attempt, a rejected admission, an
            // IllegalStateException or a stale generation end the loop.
            retry = rejoin &&
                error !is AdmissionRejected &&
                error !is IllegalStateException &&
                generation.get() == sessionId
            if (!retry) {
                val value = session
                if (value != null) {
                    // With a session, transition applies its own active check; without one, state
                    // 5 is emitted directly if the generation still matches.
                    transition(value, 5, 16)
                } else if (generation.get() == sessionId) {
                    synchronized(lock) { state = 5 }
                    nativeEmit("RtcEngineEventHandler_onConnectionStateChanged_4075a9c", JSONObject()
                        .put("connection", connection(nextChannel, nextAccount))
                        .put("state", 5)
                        .put("reason", 16)
                        .toString())
                }
            }
        } finally {
            // NonCancellable lets the remotes go offline and the room disconnect even when this
            // coroutine was cancelled by a leave.
            withContext(NonCancellable) {
                session?.let { value ->
                    dropRemotes(value)
                    // Completing an already completed deferred has no effect, so an earlier reason
                    // from handle or failSession is kept.
                    value.terminal.complete(DisconnectReason.CLIENT_INITIATED)
                    value.room.disconnect()
                    connectOnceRelease(value)
                }
            }
            // Cleared only if no newer session has already taken current.
            if (current === session) current = null
        }
        // Reports joined from the session flag; an attempt that failed before creating a session
        // reports false.
        return Attempt(joined = session?.joined == true, retry = retry)
    }

    /**
     * Classification is by the enum constant's name.
     */
    internal fun retryable(reason: DisconnectReason) = RejoinPolicy.retryable(reason.name)

    /**
     * POSTs the token, channel and account as JSON. getString throws if the reply lacks server or
     * token, and the connection is closed in every case.
     */
    private suspend fun exchange(token: String, nextChannel: String, nextAccount: String): Admission =
        withContext(Dispatchers.IO) {
            val request = URL(EXCHANGE).openConnection() as HttpURLConnection
            try {
                request.requestMethod = "POST"
                request.doOutput = true
                request.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject()
                    .put("token", token)
                    .put("channelId", nextChannel)
                    .put("userAccount", nextAccount)
                    .toString()
                request.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = request.responseCode
                if (status !in 200..299) throw AdmissionRejected(status)
                val reply = JSONObject(request.inputStream.bufferedReader().use { it.readText() })
                Admission(reply.getString("server"), reply.getString("token"))
            } finally {
                request.disconnect()
            }
        }

    internal fun dropRemotes(session: Session) {
        if (!active(session)) return
        // Copied first, since emit can run while the set is later cleared.
        val gone = session.announced.toList()
        gone.forEach { remoteAccount ->
            emit(session, "onUserOffline_0a32aac", JSONObject().put("remoteUid", uid(remoteAccount)).put("reason", 0))
        }
        // Zeroes the levels of the same remotes after their offline events, within the same
        // session.
        emitLevels(session.channel, session.account, gone.map { uid(it) to 0 }, session)
        session.announced.clear()
    }

    // Routes the hardware volume keys of the Unity activity to the voice-call stream while joined.
    internal fun voiceVolumeKeys(on: Boolean) {
        val activity = try {
            Class.forName("com.unity3d.player.UnityPlayer", false, app?.classLoader)
                .getField("currentActivity").get(null) as? Activity
        } catch (error: Throwable) {
            null
        } ?: return
        activity.runOnUiThread {
            try {
                if (on) {
                    // Only the first save is kept, so repeated on calls cannot overwrite the
                    // original stream with the voice-call stream.
                    if (savedVolumeStream == null) savedVolumeStream = activity.volumeControlStream
                    activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
                } else {
                    savedVolumeStream?.let { activity.volumeControlStream = it }
                    savedVolumeStream = null
                }
            } catch (error: Throwable) {
                // Volume key routing is best effort.
            }
        }
    }

    private fun canPublishMicrophone(session: Session): Boolean {
        // Missing permissions deny publishing. An empty source list places no restriction on the
        // source.
        val permissions = session.room.localParticipant.permissions ?: return false
        return permissions.canPublish &&
            (permissions.canPublishSources.isEmpty() || Track.Source.MICROPHONE in permissions.canPublishSources)
    }

    /**
     * Capture needs all of: an active session, role 1, not muted, audio not disabled, capture
     * enabled, state 3, RECORD_AUDIO granted, and room permission to publish the microphone.
     */
    private fun captureAllowed(session: Session): Boolean = synchronized(lock) {
        active(session) && role == 1 && !muted && !disabled && captureEnabled && state == 3 &&
            app?.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            canPublishMicrophone(session)
    }

    /**
     * Records when capture was first wanted, for the latency log, and resets that time when
     * capture is not allowed. It then replaces any pending microphone operation with a new one.
     */
    internal fun requestMicrophone(session: Session) {
        if (!active(session)) return
        if (captureAllowed(session)) {
            if (!session.microphoneReady && session.microphoneRequestedAt == 0L) {
                session.microphoneRequestedAt = SystemClock.elapsedRealtime()
            }
        } else {
            session.microphoneReady = false
            session.microphoneRequestedAt = 0
        }
        session.microphone.replace { session.requestMicrophone() }
    }

    /**
     * Sets publication to match captureAllowed, then checks the result. A mismatch in either
     * direction fails the whole session.
     */
    internal suspend fun applyMicrophoneLocked(session: Session) {
        val enabled = synchronized(lock) {
            if (!active(session)) return
            captureAllowed(session)
        }
        try {
            val success = session.room.localParticipant.setMicrophoneEnabled(enabled)
            // Checked again because the settings may change during the suspended SDK call.
            val remainsAllowed = captureAllowed(session)
            // Capture was revoked while the SDK call was in flight.
            if (enabled && !remainsAllowed) session.room.localParticipant.setMicrophoneEnabled(false)
            val publication = session.room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            val track = publication?.track as? LocalAudioTrack
            // Ready only if capture is still wanted, the SDK reported success, and the publication
            // exists, is unmuted and has an enabled local track.
            session.microphoneReady = enabled && remainsAllowed && success && publication != null &&
                !publication.muted && track != null && track.enabled
            if (enabled && remainsAllowed && !session.microphoneReady) {
                failSession(session, "SDK microphone publication rejected")
                return
            }
            // Covers both a disable request and a revoke during the call: a publication left
            // unmuted is treated as a failed mute.
            if ((!enabled || !remainsAllowed) && publication != null && !publication.muted) {
                failSession(session, "SDK microphone mute failed")
                return
            }
            // The latency is logged once; resetting the timestamp stops a repeat log for the same
            // request.
            if (session.microphoneReady && session.microphoneRequestedAt != 0L) {
                Log.i(
                    "EvlaVikLiveKit",
                    "SDK microphone publication ready elapsed_ms=${SystemClock.elapsedRealtime() - session.microphoneRequestedAt}"
                )
                session.microphoneRequestedAt = 0
            }
            if (active(session)) volume(session)
        } catch (error: CancellationException) {
            throw CancellationException("voice state changed")
        } catch (error: Exception) {
            // SDK errors are ignored when they no longer matter, meaning capture was wanted but is
            // no longer allowed, or the session has been replaced.
            if (active(session) && (!enabled || captureAllowed(session))) {
                failSession(session, "SDK microphone operation failed: ${error::class.java.simpleName}")
            }
        }
    }

    /**
     * Mutes, reports state 5 with reason 16 while the session is still active, then disconnects
     * and completes terminal, which ends the current attempt.
     */
    private fun failSession(session: Session, stage: String) {
        synchronized(lock) {
            if (!active(session)) return
            muted = true
            session.microphoneReady = false
        }
        Log.w("EvlaVikLiveKit", stage)
        transition(session, 5, 16)
        session.room.disconnect()
        session.terminal.complete(DisconnectReason.CLIENT_INITIATED)
    }

    /**
     * Gain is playback/100 times the per-user volume/100, clamped to 0..10. For example, 200 and
     * 50 give 1.0; audio disabled or playback muted gives 0.
     */
    internal fun applyGain(session: Session) {
        if (!active(session)) return
        for (participant in session.room.remoteParticipants.values) {
            val identity = participant.identity?.value ?: continue
            val gain = synchronized(lock) {
                if (!disabled && !playbackMuted) playback / 100.0 * perUserGain.volume(uid(identity)) / 100.0 else 0.0
            }.coerceIn(0.0, 10.0)
            for (publication in participant.trackPublications.values) {
                (publication.track as? RemoteAudioTrack)?.setVolume(gain)
            }
        }
    }

    /**
     * Translates room events into state changes, remote announcements and level updates, ignoring
     * events from a session that is no longer active.
     */
    internal suspend fun handle(session: Session, event: RoomEvent) {
        if (!active(session)) return
        when (event) {
            is RoomEvent.Reconnecting -> { transition(session, 4, 2); clearIndicators(session) }
            is RoomEvent.Reconnected -> { transition(session, 3, 15); applyGain(session); requestMicrophone(session) }
            is RoomEvent.Disconnected -> {
                // A joined session with a retryable reason reports state 4 and leaves rejoining to
                // connectSession. A JOIN_FAILURE before joining reports nothing here, and any
                // other reason reports state 5.
                if (session.joined && retryable(event.reason)) {
                    transition(session, 4, 2)
                } else if (session.joined || event.reason != DisconnectReason.JOIN_FAILURE) {
                    transition(session, 5, 16)
                }
                clearIndicators(session)
                session.terminal.complete(event.reason)
            }
            is RoomEvent.ActiveSpeakersChanged -> volume(session)
            is RoomEvent.TrackMuted -> volume(session)
            is RoomEvent.TrackUnmuted -> volume(session)
            is RoomEvent.ParticipantConnected -> remember(session, event.participant)
            is RoomEvent.ParticipantDisconnected -> forget(session, event.participant)
            is RoomEvent.TrackSubscribed -> { remember(session, event.participant); applyGain(session) }
            is RoomEvent.ParticipantPermissionsChanged -> if (event.participant === session.room.localParticipant) {
                val permissions = event.newPermissions
                // Null permissions are not treated as revoked; only losing the subscribe
                // permission fails the session.
                val revoked = permissions != null && !permissions.canSubscribe
                if (revoked) failSession(session, "SDK voice listening permission revoked")
                else requestMicrophone(session)
            }
            is RoomEvent.TrackUnpublished -> {
                volume(session)
                // Losing the local microphone publication clears ready and re-applies the current
                // capture decision.
                if (event.participant === session.room.localParticipant && event.publication.source == Track.Source.MICROPHONE) {
                    session.microphoneReady = false
                    requestMicrophone(session)
                }
            }
            else -> {}
        }
    }

    /**
     * Records the remote's uid mapping even before joining. onUserInfoUpdated and onUserJoined are
     * emitted only once joined, and only the first time, because add returns false for duplicates.
     */
    internal fun remember(session: Session, participant: Participant) {
        if (!active(session)) return
        val remoteAccount = participant.identity?.value ?: return
        if (remoteAccount == session.account) return
        val remoteUid = uid(remoteAccount)
        synchronized(lock) { accounts[remoteUid] = remoteAccount }
        if (session.joined && session.announced.add(remoteAccount)) {
            emit(session, "onUserInfoUpdated_2120245", JSONObject()
                .put("uid", remoteUid).put("info", JSONObject().put("uid", remoteUid).put("userAccount", remoteAccount)))
            emit(session, "onUserJoined_c5499bd", JSONObject().put("remoteUid", remoteUid).put("elapsed", 0))
        }
    }

    /**
     * A remote that was announced gets a zero level and then an offline event. Its accounts entry
     * is removed even if it was never announced.
     */
    private fun forget(session: Session, participant: Participant) {
        if (!active(session)) return
        val remoteAccount = participant.identity?.value ?: return
        if (remoteAccount == session.account) return
        val remoteUid = uid(remoteAccount)
        if (session.announced.remove(remoteAccount)) {
            emitLevels(session.channel, session.account, listOf(remoteUid to 0))
            emit(session, "onUserOffline_0a32aac", JSONObject().put("remoteUid", remoteUid).put("reason", 0))
        }
        synchronized(lock) { accounts.remove(remoteUid) }
    }

    /**
     * Local activity counts only when joined, capture is allowed, indications are on, and an
     * unmuted publication holds a LocalAudioTrack.
     */
    private fun localCaptureAllowed(session: Session): Boolean {
        if (!session.joined || !captureAllowed(session)) return false
        if (synchronized(lock) { volumeInterval <= 0L }) return false
        val publication = session.room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) ?: return false
        return !publication.muted && publication.track is LocalAudioTrack
    }

    /**
     * Emits one event for the local speaker under uid 0, then one for the announced remotes sorted
     * by account. Each level comes from speaking state and whether the audio could be heard.
     */
    internal fun volume(session: Session) {
        if (!active(session) || !session.joined) return
        if (synchronized(lock) { volumeInterval <= 0L }) return
        val localParticipant = session.room.localParticipant
        val localAllowed = localCaptureAllowed(session)
        val localSpeaking = localParticipant.isSpeaking
        emitLevels(
            session.channel,
            session.account,
            listOf(0L to IrisSpeaking.activityVolume(localSpeaking, localAllowed)),
            session,
        )
        // Participants without identity share the null key, and a later duplicate identity
        // replaces an earlier one.
        val remotes = session.room.remoteParticipants.values.associateBy { it.identity?.value }
        val speakers = session.announced.toList().sorted().map { account ->
            val remote = remotes[account]
            val audible = synchronized(lock) {
                // A remote is audible only in state 3, with audio enabled, playback neither muted
                // nor at 0, and a per-user volume above 0.
                state == 3 && !disabled && !playbackMuted && playback > 0 && perUserGain.volume(uid(account)) > 0
            }
            val published = remote?.trackPublications?.values?.any { publication ->
                publication.kind == Track.Kind.AUDIO && !publication.muted && publication.track != null
            } == true
            uid(account) to IrisSpeaking.activityVolume(remote?.isSpeaking == true, audible && published)
        }
        emitLevels(session.channel, session.account, speakers, session)
    }

    /**
     * Zeroes the local speaker and every announced remote, but leaves the announced set as it is.
     */
    internal fun clearIndicators(session: Session) {
        if (!active(session)) return
        emitSilence(session.channel, session.account, session.announced.map(::uid))
    }

    /**
     * Does nothing when either value is empty, so a leave before any join emits no levels.
     * Otherwise the local and remote levels go out as two separate events.
     */
    private fun emitSilence(nextChannel: String, nextAccount: String, users: List<Long>) {
        if (nextChannel.isEmpty() || nextAccount.isEmpty()) return
        emitLevels(nextChannel, nextAccount, listOf(0L to 0))
        emitLevels(nextChannel, nextAccount, users.map { it to 0 })
    }

    private fun emitLevels(
        nextChannel: String,
        nextAccount: String,
        values: List<Pair<Long, Int>>,
        session: Session? = null,
    ) {
        val speakers = JSONArray()
        values.forEach { (speaker, level) ->
            speakers.put(JSONObject().put("uid", speaker).put("volume", level).put("vad", if (level > 0) 1 else 0))
        }
        val payload = JSONObject()
            .put("connection", connection(nextChannel, nextAccount))
            .put("speakers", speakers)
            .put("speakerNumber", speakers.length())
            .put("totalVolume", values.maxOfOrNull { it.second } ?: 0)
        // Calls without a session, as from emitSilence, always emit, so stale channels can still
        // be silenced after a generation change.
        if (session == null || active(session)) {
            nativeEmit("RtcEngineEventHandler_onAudioVolumeIndication_781482a", payload.toString())
        }
    }

    /**
     * Non-zero numbers are true; strings match 1, 0, true or false in any case. Other values, such
     * as yes, fall back.
     */
    private fun JSONObject.flag(key: String, fallback: Boolean): Boolean = when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> fallback
        }
        else -> fallback
    }

    /**
     * Native entry that delivers every event name and JSON payload to the host.
     */
    @JvmStatic
    external fun nativeEmit(event: String, data: String)
}
