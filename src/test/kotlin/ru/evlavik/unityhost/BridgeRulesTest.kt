/*
 * Exercises the bridge's rules through real calls. A loopback HTTP server, whose status and body
 * each case sets, drives exchangeAdmission's checks. dispatch results show how flags parse, and
 * the looper clock measures the indication interval and the rejoin window. Setup comes from
 * BridgeTest, so the bridge is already initialized; the admission test repoints the URL property
 * at its own server.
 */
package ru.evlavik.unityhost

import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import io.livekit.android.LiveKitServer
import io.livekit.android.events.DisconnectReason
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.evlavik.livekit.VoiceBridge
import ru.evlavik.livekit.exchangeAdmission

/** The rules under the jobs that need the bridge: admission checks, flags, the indication interval, the rejoin window. */
class BridgeRulesTest : BridgeTest() {
    @Test
    fun admissionChecksRefuseEveryBadReply() {
        // The handler closes over these two vars, so each outcome call sets the reply for the
        // request it then makes.
        var status = 200
        var body = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // Replaces the portal URL set in setup; the "/" context answers any path.
        System.setProperty("voice.admission.url", "http://127.0.0.1:${server.address.port}/")
        // The defaults pass every check (expires_at is a large value in the portal's seconds), so
        // each case changes one field to trip one rule.
        fun reply(room: String = "lobby", identity: String = "anna", url: String = "wss://a.voice.example", expiry: Long = 4_000_000_000) =
            JSONObject().put("room", room).put("identity", identity).put("server_url", url)
                .put("can_listen", true).put("expires_at", expiry).put("participant_token", "t").toString()
        // Returns the token when the reply is accepted, else the exception's message, so both
        // outcomes compare as one string.
        fun outcome(nextStatus: Int, nextBody: String): String {
            status = nextStatus
            body = nextBody
            return try {
                runBlocking { exchangeAdmission("pass", "lobby", "anna") }.token
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
        }
        try {
            // padEnd adds spaces to exactly 16384 characters, which is still accepted; 16385 below
            // is refused, so 16384 is the largest body that passes.
            assertEquals("t", outcome(200, reply().padEnd(16384)))
            // Only a 200 with a body passes; a 204 with no body and a 302 with a valid body are
            // both rejected.
            assertEquals("Voice admission rejected", outcome(204, ""))
            assertEquals("Voice admission rejected", outcome(302, reply()))
            assertEquals("Invalid voice admission response", outcome(200, reply().padEnd(16385)))
            assertEquals("Empty voice admission response", outcome(200, ""))
            assertEquals("Voice admission scope mismatch", outcome(200, reply(room = "hall")))
            assertEquals("Voice admission scope mismatch", outcome(200, reply(identity = "boris")))
            // The server URL must use wss, have exactly the expected host (a longer host with .org
            // is refused) and carry no user info. The first argument is the assertion message.
            for (untrusted in listOf("https://a.voice.example", "wss://a.voice.example.org", "wss://u:p@a.voice.example")) {
                assertEquals(untrusted, "Untrusted voice server", outcome(200, reply(url = untrusted)))
            }
            // A can_listen of false and a missing can_listen are refused alike.
            assertEquals("Voice listening not permitted", outcome(200, JSONObject(reply()).put("can_listen", false).toString()))
            assertEquals("Voice listening not permitted", outcome(200, JSONObject(reply()).apply { remove("can_listen") }.toString()))
            assertEquals("Invalid voice admission expiry", outcome(200, reply(expiry = 0)))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun flagsAcceptBooleansNumbersAndWordsElseFallBack() {
        // Enabled: true, any nonzero number such as -3, and the strings "TRUE" (case ignored) and
        // "1". Anything else, including "yes" and an array, counts as disabled.
        val enabled = listOf("true", "-3", "\"TRUE\"", "\"1\"")
        val disabled = listOf("false", "0", "\"False\"", "\"0\"", "\"yes\"", "[1]")
        // enableLocalVideo returns -4 when asked to enable and 0 otherwise, so its result shows
        // how the flag was read; a missing key also gives 0.
        enabled.forEach { assertEquals(it, -4, call("RtcEngine_enableLocalVideo", """{"enabled":$it}""")) }
        disabled.forEach { assertEquals(it, 0, call("RtcEngine_enableLocalVideo", """{"enabled":$it}""")) }
        assertEquals(0, call("RtcEngine_enableLocalVideo"))
    }

    @Test
    fun volumeIndicationIntervalIsClampedTo100Through2000() {
        join()
        val times = mutableListOf<Long>()
        // Only entries for uid 0, the local user, are timed, so remote indications add no
        // timestamps.
        ShadowVoiceBridge.listener = { event, json ->
            if ("onAudioVolumeIndication" in event && JSONObject(json).getJSONArray("speakers").optJSONObject(0)?.getLong("uid") == 0L) {
                times += SystemClock.uptimeMillis()
            }
        }
        // 50 is raised to 100, 700 stays, and 5000 is cut to 2000.
        for ((requested, expected) in listOf(50 to 100L, 700 to 700L, 5000 to 2000L)) {
            call("RtcEngine_enableAudioVolumeIndication_39794a0", """{"interval":$requested}""")
            // 2000 ms covers the longest clamped interval, and three more new intervals leave at
            // least two ticks at the new rate; 700 gives 4100 ms.
            pass(2000 + 3 * expected)
            assertEquals("interval $requested", expected, times[times.size - 1] - times[times.size - 2])
        }
    }

    @Test
    fun rejoinWindowRunsOutAfterFiveMinutes() {
        join()
        // Opening and at once closing a portal leaves the URL pointing at a stopped server, so no
        // rejoin attempt can be admitted.
        AdmissionPortal().use { System.setProperty("voice.admission.url", it.url) }
        events.clear()
        val droppedAt = SystemClock.elapsedRealtime()
        LiveKitServer.drop("anna", DisconnectReason.SIGNAL_CLOSE)
        await {
            // runToNextTask moves the virtual clock to each scheduled retry, so five minutes of
            // backoff pass in moments of real time.
            shadowOf(Looper.getMainLooper()).runToNextTask()
            "5/16" in names()
        }
        // Only the first drop and the final give-up appear as state changes; the retries in
        // between emit none.
        assertEquals(listOf("4/2", "5/16"), names().filter { '/' in it })
        assertTrue(SystemClock.elapsedRealtime() - droppedAt > 5 * 60_000)
        assertEquals(5, call("RtcEngine_getConnectionState"))
        // Once the window runs out, the bridge also drops its session.
        assertEquals(null, VoiceBridge.current)
    }
}
