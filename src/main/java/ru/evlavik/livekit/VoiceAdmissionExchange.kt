/*
 * Posts the bearer token to an admission endpoint, which the voice.admission.url system property
 * can override, and turns the JSON reply into an Admission of server URL and participant token.
 * Every failed check throws, and the connection is disconnected however the call ends.
 */
package ru.evlavik.livekit

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun exchangeAdmission(token: String, channel: String, account: String): VoiceBridge.Admission {
    val endpoint = System.getProperty("voice.admission.url", "https://portal.voice.example/voice/livekit/token")
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 10000
    connection.readTimeout = 10000
    // Redirects are not followed, so a 3xx reply is rejected by the non-200 check below.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Authorization", "Bearer $token")
    try {
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            Log.w("VoiceLiveKit", "Voice admission rejected HTTP status=$status")
            throw VoiceBridge.AdmissionRejected(status)
        }
        val body = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The body is capped at 16384 bytes: after 15360 bytes, another 2048-byte chunk
                // would reach 17408 and throw.
                if (output.size() + read > 16384) error("Invalid voice admission response")
                output.write(buffer, 0, read)
            }
            if (output.size() <= 0) error("Empty voice admission response")
            String(output.toByteArray(), Charsets.UTF_8)
        }
        val payload = JSONObject(body)
        if (payload.getString("room") != channel || payload.getString("identity") != account) {
            error("Voice admission scope mismatch")
        }
        val server = payload.getString("server_url")
        // Only secure websocket servers on the trusted domain, without embedded credentials, are accepted.
        val parsed = URL(server.replaceFirst("wss://", "https://"))
        if (!(server.startsWith("wss://") && parsed.userInfo == null &&
                parsed.host.endsWith(".voice.example"))) error("Untrusted voice server")
        if (!payload.optBoolean("can_listen", false)) {
            error("Voice listening not permitted")
        }
        // The expiry is scaled from seconds to milliseconds, and a zero or negative value is
        // rejected.
        if (payload.getLong("expires_at") * 1000L <= 0L) {
            error("Invalid voice admission expiry")
        }
        // The returned server is the original wss string, not the parsed https form.
        return VoiceBridge.Admission(server, payload.getString("participant_token"))
    } finally {
        connection.disconnect()
    }
}
