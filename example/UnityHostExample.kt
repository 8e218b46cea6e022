// The example host: the Unity game's part, run under Robolectric. It grants RECORD_AUDIO as the game does after
// asking the user, starts the admission portal, points the bridge at it and runs a script, one line each (see
// README): example/story.txt, or another with -Dscript=FILE. Each result and each nativeEmit event is printed.
package ru.evlavik.unityhost

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitServer
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evlavik.livekit.VoiceBridge

/**
 * The activity is built through setup, so it is already resumed when the script starts; all three
 * fields live for one run.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Script peer rooms, keyed by the name from the peer line; being a linked map, it keeps join
     * order, which is the order show() prints them in.
     */
    private val peers = linkedMapOf<String, Room>()

    @Test
    fun run() = AdmissionPortal().use { portal ->
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The join tests show the bridge switching this activity's volumeControlStream while
        // joined, which show() prints as its first line.
        UnityPlayer.currentActivity = activity
        // exchangeAdmission takes its URL from this property, so it must point at the portal
        // before the first join line.
        System.setProperty("voice.admission.url", portal.url)
        ShadowVoiceBridge.listener = { event, json -> println("  event $event $json") }
        // Each line runs to completion, including the looper idle below, before the next line is
        // read.
        File(System.getProperty("script") ?: "example/story.txt").forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            // A blank line trims to "", and splitting "" gives [""], so an empty words[0] marks
            // blank lines as well as lines starting with #.
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            val known = try {
                // rest is everything after the first word, inner spaces kept, so
                // `RtcEngine_setClientRole_3426fa6 {"role":1}` passes `{"role":1}` as the JSON.
                run(portal, words, line.trim().substringAfter(words[0]).trim())
            } catch (error: RuntimeException) {
                // A malformed line fails with a RuntimeException and is reported as not
                // understood: a missing word (IndexOutOfBounds), a bad wait number, an unknown
                // DisconnectReason name, an unknown peer in getValue, or a join without a room
                // hitting value!!.
                false
            }
            if (!known) println("  not understood, skipped")
            // Runs the main-looper tasks that are due now, so events the line caused are printed
            // before the next line.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun run(portal: AdmissionPortal, words: List<String>, rest: String): Boolean {
        // Every word from the third on; for pass lines this includes the room and the identity,
        // and the checks below only look for nolisten or nopublish among them.
        val flags = words.drop(2)
        // Any verb with the RtcEngine_ or MediaEngine_ prefix becomes "iris" and goes to dispatch
        // with rest as its JSON; other verbs are matched as they are.
        when (words[0].takeUnless { it.startsWith("RtcEngine_") || it.startsWith("MediaEngine_") } ?: "iris") {
            "iris" -> println("  result ${VoiceBridge.dispatch(context, words[0], rest)}")
            "pass" -> portal.add(words[1], words[2], words[3], "nolisten" !in flags, "nopublish" !in flags)
            "peer" -> return peer(words[1], words[2], words.getOrNull(3))
            "speak" -> LiveKitServer.setSpeaking(words[1], words[2] == "on")
            "drop" -> LiveKitServer.drop(words[1], DisconnectReason.valueOf(words[2]))
            "reconnect" -> LiveKitServer.reconnect(words[1])
            "permissions" -> LiveKitServer.setPermissions(words[1], "nopublish" !in flags, "nolisten" !in flags)
            "wait" -> repeat(words[1].toInt() / 10) {
                // wait N runs N/10 rounds of 10 ms real sleep plus 10 ms of looper time, so wait
                // 250 gives 25 rounds, and wait 5 gives none because of integer division.
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            "show" -> show()
            else -> return false
        }
        return true
    }

    /**
     * value is the room for join and "on" or anything else for mic; leave ignores it.
     */
    private fun peer(name: String, act: String, value: String?): Boolean {
        when (act) {
            "join" -> peers[name] = LiveKit.create(context).also { room ->
                runBlocking { room.connect("wss://livekit.voice.example", LiveKitServer.mintToken(value!!, name, true, true)) }
            }
            "mic" -> runBlocking { peers.getValue(name).localParticipant.setMicrophoneEnabled(value == "on") }
            "leave" -> peers.remove(name)!!.release()
            else -> return false
        }
        return true
    }

    private fun show() {
        println("  activity volumeControlStream ${activity.volumeControlStream}")
        // Null when the bridge has no session; then only the script peers are listed.
        val room = VoiceBridge.current?.room
        (listOfNotNull(room) + peers.values).forEach { client ->
            val microphone = client.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            // none means no microphone publication; muted means published but muted.
            val state = if (microphone == null) "none" else if (microphone.muted) "muted" else "live"
            println("  ${client.localParticipant.identity?.value} microphone $state")
        }
        // Only the bridge's room reports the playback volumes it hears.
        room?.remoteParticipants?.values?.forEach { remote ->
            remote.trackPublications.values.mapNotNull { it.track as? RemoteAudioTrack }.forEach {
                println("  bridge hears ${remote.identity?.value} at volume ${it.playbackVolume}")
            }
        }
    }
}
