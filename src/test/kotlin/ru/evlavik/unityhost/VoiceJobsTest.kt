/*
 * Drives each bridge job end to end. Commands go through dispatch as JSON, remote users are plain
 * LiveKit rooms from peer, and LiveKitServer calls steer the server side for drops, reconnects,
 * speaking and permissions. Results are read from recorded callback events, the bridge's
 * microphone publication and remote track volumes, and getConnectionState. Most tests join as anna
 * in lobby, clear the events, then act and settle before asserting, so only that step's events are
 * compared.
 */
package ru.evlavik.unityhost

import android.Manifest
import android.app.Activity
import android.media.AudioManager
import com.unity3d.player.UnityPlayer
import io.livekit.android.LiveKitServer
import io.livekit.android.events.DisconnectReason
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.evlavik.livekit.VoiceBridge

/** One test for each job of the library, through VoiceBridge.dispatch as the game calls it. */
class VoiceJobsTest : BridgeTest() {
    /**
     * Method names as dispatch knows them, suffix included; they must match exactly.
     */
    private val join = "RtcEngine_joinChannelWithUserAccount_0e4f59e"
    private val role = "RtcEngine_setClientRole_3426fa6"
    private val mute = "RtcEngine_muteLocalAudioStream_5039d15"
    private val indication = "RtcEngine_enableAudioVolumeIndication_39794a0"

    /**
     * Keeps only the "state/reason" entries that names() makes from connection changes.
     */
    private fun states() = names().filter { '/' in it }

    private fun microphoneAfter(event: String, json: String = "{}"): String {
        call(event, json)
        // Settling lets the publish or mute work posted by the call finish before the publication
        // is read.
        settle()
        return microphone()
    }

    /**
     * Null when the reply has no userInfo, that is, when the bridge knows no account for the uid.
     */
    private fun account(uid: Long): String? =
        JSONObject(VoiceBridge.dispatch(context, "RtcEngine_getUserInfoByUid_6b7aee8", """{"uid":$uid}"""))
            .optJSONObject("userInfo")?.getString("userAccount")

    @Test
    fun initializeWhileJoinedEndsTheOldSession() {
        val boris = peer("boris", microphone = true)
        join()
        events.clear()
        // initialize succeeds even while joined and ends the session first.
        assertEquals(0, call("RtcEngine_initialize_0320339"))
        settle()
        // On the way out, the session reports one last indication at level 0 for the local user
        // and one for boris.
        assertEquals(listOf(listOf("0:0"), listOf("${uid("boris")}:0")), levels())
        // boris sees no remote participant, so the bridge has really left the room.
        assertTrue(boris.remoteParticipants.isEmpty())
        assertEquals(1, call("RtcEngine_getConnectionState"))
    }

    @Test
    fun joinExchangesThePassAndConnects() {
        // A blank channel is refused at once with -2, before any admission request.
        assertEquals(-2, call(join, """{"channelId":" ","userAccount":"anna","token":"pass-anna"}"""))
        // An unknown pass gets 401 from the portal; the failure arrives later as 5/16, so the test
        // awaits it.
        call(join, """{"channelId":"lobby","userAccount":"anna","token":"unknown"}""")
        await { names().isNotEmpty() }
        assertEquals(listOf("5/16"), names())
        events.clear()
        assertEquals(0, join())
        // Indications are filtered out because their timing varies; the rest must come in exactly
        // this order.
        assertEquals(listOf("2/0", "onLocalUserRegistered", "3/1", "onJoinChannelSuccess"), names().filter { it != "onAudioVolumeIndication" })
        val registered = events.single { it.first.startsWith("onLocalUserRegistered") }.second
        assertEquals("anna", registered.getString("userAccount"))
        assertEquals(uid("anna"), registered.getLong("uid"))
        assertEquals(3, call("RtcEngine_getConnectionState"))
    }

    @Test
    fun remoteUsersAreAnnouncedOnceAndNamed() {
        join()
        events.clear()
        val boris = peer("boris")
        // boris publishing after joining must not announce him a second time.
        runBlocking { boris.localParticipant.setMicrophoneEnabled(true) }
        settle()
        assertEquals(listOf("onUserInfoUpdated", "onUserJoined"), names())
        // events[1] is the onUserJoined, and its remoteUid must match the bridge's uid for boris.
        assertEquals(uid("boris"), events[1].second.getLong("remoteUid"))
        assertEquals("boris", account(uid("boris")))
        // uid 0 resolves to the local account, just as the local user's own uid does.
        assertEquals("anna", account(0))
        assertEquals("anna", account(uid("anna")))
        events.clear()
        boris.disconnect()
        settle()
        // A departing user gets one last indication at volume 0 before onUserOffline, and the
        // uid-to-account mapping is then dropped.
        assertEquals(listOf("onAudioVolumeIndication", "onUserOffline"), names())
        assertEquals(listOf(listOf("${uid("boris")}:0")), levels())
        assertNull(account(uid("boris")))
    }

    @Test
    fun microphoneIsLiveOnlyWhenEverythingAllowsIt() {
        join()
        // The broadcaster role alone publishes nothing; the microphone also needs an unmute.
        assertEquals("none", microphoneAfter(role, """{"role":1}"""))
        assertEquals(1, events.single { it.first.startsWith("onClientRoleChanged") }.second.getInt("newRole"))
        assertEquals("live", microphoneAfter(mute, """{"mute":false}"""))
        assertEquals("muted", microphoneAfter(mute, """{"mute":true}"""))
        assertEquals("live", microphoneAfter(mute, """{"mute":false}"""))
        // Disabling local audio mutes the track but keeps its publication.
        assertEquals("muted", microphoneAfter("RtcEngine_enableLocalAudio", """{"enabled":false}"""))
        assertEquals("live", microphoneAfter("RtcEngine_enableLocalAudio", """{"enabled":true}"""))
        assertEquals("muted", microphoneAfter("RtcEngine_disableAudio"))
        // enableAudio alone does not bring the microphone back; another unmute is needed.
        assertEquals("muted", microphoneAfter("RtcEngine_enableAudio"))
        assertEquals("live", microphoneAfter(mute, """{"mute":false}"""))
        // Role 2 mutes the microphone again.
        assertEquals("muted", microphoneAfter(role, """{"role":2}"""))
        // With RECORD_AUDIO denied, switching back to role 1 still leaves the microphone muted.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("muted", microphoneAfter(role, """{"role":1}"""))
    }

    @Test
    fun remoteTracksPlayAtTheChosenVolume() {
        peer("boris", microphone = true)
        peer("vera", microphone = true)
        join()
        call("RtcEngine_adjustPlaybackSignalVolume", """{"volume":200}""")
        // Volumes multiply: boris plays at 200/100 × 50/100 = 1.0, and vera at 200/100 × 100/100 =
        // 2.0.
        call("RtcEngine_adjustUserPlaybackSignalVolume", """{"uid":${uid("boris")},"volume":50}""")
        settle()
        assertEquals(mapOf("boris" to 1.0, "vera" to 2.0), volumes())
        call("RtcEngine_muteRemoteAudioStream", """{"uid":${uid("vera")},"mute":true}""")
        settle()
        // Muting one user silences only that user's track.
        assertEquals(mapOf("boris" to 1.0, "vera" to 0.0), volumes())
        call("RtcEngine_muteAllRemoteAudioStreams", """{"mute":true}""")
        settle()
        assertEquals(mapOf("boris" to 0.0, "vera" to 0.0), volumes())
        call("RtcEngine_muteAllRemoteAudioStreams", """{"mute":false}""")
        // Both mutes are lifted before the check, which restores the earlier volumes.
        call("RtcEngine_muteRemoteAudioStream", """{"uid":${uid("vera")},"mute":false}""")
        settle()
        assertEquals(mapOf("boris" to 1.0, "vera" to 2.0), volumes())
        // disableAudio silences every remote track.
        call("RtcEngine_disableAudio")
        settle()
        assertEquals(mapOf("boris" to 0.0, "vera" to 0.0), volumes())
    }

    @Test
    fun volumeIndicationShowsWhoSpeaks() {
        peer("vera", microphone = true)
        peer("boris", microphone = true)
        join()
        // Local speech counts only when anna is a broadcaster and unmuted; vera stays silent.
        call(role, """{"role":1}""")
        call(mute, """{"mute":false}""")
        LiveKitServer.setSpeaking("anna", true)
        LiveKitServer.setSpeaking("boris", true)
        settle()
        events.clear()
        call(indication, """{"interval":500}""")
        // At 500 ms, 750 ms holds at least one tick. The local user and the remotes come in
        // separate events, speakers at 255 and the silent one at 0.
        pass(750)
        assertEquals(listOf(listOf("0:255"), listOf("${uid("boris")}:255", "${uid("vera")}:0")), levels().takeLast(2))
        events.clear()
        // Setting interval 0 emits one final all-zero pair, then nothing over the next 3000 ms.
        call(indication, """{"interval":0}""")
        settle()
        assertEquals(listOf(listOf("0:0"), listOf("${uid("vera")}:0", "${uid("boris")}:0")), levels())
        events.clear()
        pass(3000)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun leaveAndReleaseEndTheSession() {
        val boris = peer("boris", microphone = true)
        join()
        events.clear()
        assertEquals(0, call("RtcEngine_leaveChannel"))
        settle()
        // Leaving sends zero-level indications for the local user and for boris before
        // onLeaveChannel.
        assertEquals(listOf("onAudioVolumeIndication", "onAudioVolumeIndication", "onLeaveChannel"), names())
        assertEquals(listOf(listOf("0:0"), listOf("${uid("boris")}:0")), levels())
        assertTrue(boris.remoteParticipants.isEmpty())
        events.clear()
        assertEquals(0, call("RtcEngine_release"))
        settle()
        // Release also ends with onLeaveChannel.
        assertEquals("onLeaveChannel", names().last())
        // After release, calls are refused with -2 and -7 until initialize runs again.
        assertEquals(-2, call(join, """{"channelId":"lobby","userAccount":"anna","token":"pass-anna"}"""))
        assertEquals(-7, call("RtcEngine_setLogLevel_f125d83"))
    }

    @Test
    fun dropsAreRejoinedAfterTheBackoff() {
        join()
        events.clear()
        // A server-side reconnect shows 4/2 then 3/15 without a new join.
        LiveKitServer.reconnect("anna")
        settle()
        assertEquals(listOf("4/2", "3/15"), states())
        events.clear()
        LiveKitServer.drop("anna", DisconnectReason.SIGNAL_CLOSE)
        // After 999 ms only the drop is reported; the first retry waits 1000 ms.
        pass(999)
        assertEquals(listOf("4/2"), states())
        pass(1)
        await { "3/15" in names() }
        assertEquals(listOf("4/2", "3/15"), states())
        // A successful rejoin reports 3/15 and does not repeat onJoinChannelSuccess.
        assertFalse("onJoinChannelSuccess" in names())
        events.clear()
        // A client-initiated drop is never retried and fails straight to 5/16.
        LiveKitServer.drop("anna", DisconnectReason.CLIENT_INITIATED)
        pass(20_000)
        assertEquals(listOf("5/16"), states())
    }

    @Test
    fun permissionChangesFromTheServer() {
        join()
        call(mute, """{"mute":false}""")
        assertEquals("live", microphoneAfter(role, """{"role":1}"""))
        // Losing the publish right removes the publication, and a later unmute cannot restore it.
        LiveKitServer.setPermissions("anna", canPublish = false, canSubscribe = true)
        settle()
        assertEquals("none", microphone())
        assertEquals("none", microphoneAfter(mute, """{"mute":false}"""))
        events.clear()
        // Losing the subscribe right as well ends the session: 5/16 and no current session.
        LiveKitServer.setPermissions("anna", canPublish = false, canSubscribe = false)
        settle()
        assertEquals("5/16", states().first())
        assertNull(VoiceBridge.current)
    }

    @Test
    fun volumeKeysDriveTheVoiceCallStreamWhileJoined() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // STREAM_MUSIC is set first so the test can see it come back after leaving.
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        UnityPlayer.currentActivity = activity
        try {
            join()
            assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
            call("RtcEngine_leaveChannel")
            settle()
            assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        } finally {
            // Cleared so later tests run with no current activity.
            UnityPlayer.currentActivity = null
        }
    }

    @Test
    fun restOfTheCommandSurface() {
        assertEquals(1, call("RtcEngine_getConnectionState"))
        // getNativeHandle answers with a native_handle_str field instead of result, even for an
        // empty argument.
        assertEquals("1", JSONObject(VoiceBridge.dispatch(context, "RtcEngine_getNativeHandle", "")).getString("native_handle_str"))
        assertEquals(0, call("RtcEngine_setLogLevel_f125d83", """{"level":1}"""))
        // renewToken, enabling video and startPreview are refused with -4; the listed no-op calls
        // return 0.
        assertEquals(-4, call("RtcEngine_renewToken_cc2298b", """{"token":"t"}"""))
        assertEquals(-4, call("RtcEngine_enableLocalVideo", """{"enabled":true}"""))
        assertEquals(0, call("RtcEngine_enableLocalVideo", """{"enabled":false}"""))
        listOf("RtcEngine_setParameters", "RtcEngine_setDefaultAudioRouteToSpeakerphone", "RtcEngine_stopPreview")
            .forEach { assertEquals(it, 0, call(it)) }
        assertEquals(-4, call("RtcEngine_startPreview"))
        // JSON that fails to parse gives -2.
        assertEquals(-2, call("RtcEngine_initialize_0320339", "{not json"))
        // None of these calls emit any event.
        assertTrue(events.isEmpty())
    }
}
