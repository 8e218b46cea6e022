/*
 * Base for the bridge tests. Before each test it grants the microphone permission, points
 * admission at a fresh portal and initializes the bridge with volume indication off and playback
 * volume at 100. It then drops the events this produced. After each test it releases the bridge
 * and every peer room and closes the portal. Subclasses drive the bridge only through dispatch via
 * call, move the main looper with settle, pass and await, and read results from recorded events
 * and the bridge's current room.
 */
package ru.evlavik.unityhost

import android.Manifest
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitServer
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evlavik.livekit.VoiceBridge

/** The game's part for the tests: the portal, the bridge initialized, and helpers to call and to watch it. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    protected val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test gets its own portal on a fresh
     * port.
     */
    protected val portal = AdmissionPortal()
    /**
     * Every room made by peer, kept so stopHost can release it.
     */
    private val peers = mutableListOf<Room>()

    @Before
    fun startHost() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        System.setProperty("voice.admission.url", portal.url)
        call("RtcEngine_initialize_0320339")
        // Interval 0 keeps indications from firing during setup; settle then runs what the calls
        // posted, so the events cleared below include it.
        call("RtcEngine_enableAudioVolumeIndication_39794a0", """{"interval":0}""")
        call("RtcEngine_adjustPlaybackSignalVolume", """{"volume":100}""")
        settle()
        events.clear()
    }

    @After
    fun stopHost() {
        // Release comes before the portal closes, and settle runs what release and the peer
        // releases posted.
        call("RtcEngine_release")
        peers.forEach { it.release() }
        settle()
        portal.close()
        // The listener is reset so one test's lambda never sees the next test's events; events are
        // cleared in the next startHost.
        ShadowVoiceBridge.listener = null
    }

    protected val events get() = ShadowVoiceBridge.events

    /**
     * Parses dispatch's JSON reply and returns its result field; a reply with no result throws and
     * fails the test.
     */
    protected fun call(event: String, json: String = "{}"): Int =
        JSONObject(VoiceBridge.dispatch(context, event, json)).getInt("result")

    /** Event names without their hash suffix, with the state and reason of a connection state change. */
    protected fun names(): List<String> = events.map { (name, json) ->
        val short = name.substringBeforeLast('_')
        // "onJoinChannelSuccess_x" becomes "onJoinChannelSuccess", and a connection change with
        // state 3 and reason 1 becomes "3/1"; a name with no underscore is kept whole.
        if (short == "onConnectionStateChanged") "${json.getInt("state")}/${json.getInt("reason")}" else short
    }

    /** The speakers of each onAudioVolumeIndication, as "uid:volume" lists. */
    protected fun levels(): List<List<String>> = events.filter { it.first.startsWith("onAudioVolumeIndication") }.map { (_, json) ->
        val speakers = json.getJSONArray("speakers")
        (0 until speakers.length()).map { "${speakers.getJSONObject(it).getLong("uid")}:${speakers.getJSONObject(it).getInt("volume")}" }
    }

    /** Runs what the main looper has due, giving the portal's HTTP real time, until the condition holds. */
    protected fun await(condition: () -> Boolean) {
        // A real-time limit, because await waits on the portal's HTTP thread and not on virtual
        // timers.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs only tasks already due and never moves the clock; waiting for timers needs
            // pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out; events: ${names()}")
            // The short sleep gives the HTTP and client threads real time to answer.
            Thread.sleep(2)
        }
    }

    protected fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the virtual clock forward by ms, running each task as it falls due.
     */
    protected fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun join(room: String = "lobby", who: String = "anna", canListen: Boolean = true, canPublish: Boolean = true): Int {
        // The pass is named pass-<who> and the join JSON sends the same name as its token.
        portal.add("pass-$who", room, who, canListen, canPublish)
        val result = call("RtcEngine_joinChannelWithUserAccount_0e4f59e", """{"channelId":"$room","userAccount":"$who","token":"pass-$who"}""")
        // Waits for either success or the 5/16 failure, so join also returns for a refused pass;
        // the result is dispatch's return value, not whether the connection succeeded.
        await { "onJoinChannelSuccess" in names() || "5/16" in names() }
        return result
    }

    /**
     * A plain LiveKit client that connects straight to the server with a token minted to publish
     * and subscribe, skipping the portal.
     */
    protected fun peer(name: String, room: String = "lobby", microphone: Boolean = false): Room = LiveKit.create(context).also {
        runBlocking {
            it.connect("wss://livekit.voice.example", LiveKitServer.mintToken(room, name, true, true))
            if (microphone) it.localParticipant.setMicrophoneEnabled(true)
        }
        peers += it
        // Settles so the bridge's events for this peer are recorded before the caller looks.
        settle()
    }

    protected fun uid(account: String) = VoiceBridge.uid(account)

    /** The bridge's microphone publication: none, muted or live. */
    protected fun microphone(): String {
        // Null when there is no session or no microphone publication; both read as none.
        val publication = VoiceBridge.current?.room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
        return if (publication == null) "none" else if (publication.muted) "muted" else "live"
    }

    /** The volume of each remote audio track that the bridge's room plays. */
    protected fun volumes(): Map<String, Double> = VoiceBridge.current!!.room.remoteParticipants.values.associate { remote ->
        remote.identity!!.value to remote.trackPublications.values.mapNotNull { it.track as? RemoteAudioTrack }.single().playbackVolume
    }
}
