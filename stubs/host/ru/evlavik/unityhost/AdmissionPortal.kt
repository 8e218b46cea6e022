// Stand-in for the game's admission portal: an HTTP server on 127.0.0.1 holding passes, each for one room and
// one identity with its rights. For "Authorization: Bearer <pass>" it answers 200 with the room, the identity,
// the LiveKit server's URL, the listen right, an expiry ahead of now and a participant token that the LiveKit
// stand-in's server mints for that identity and its rights; an unknown pass gets 401.
package ru.evlavik.unityhost

import com.sun.net.httpserver.HttpServer
import io.livekit.android.LiveKitServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AdmissionPortal(private val serverUrl: String = "wss://livekit.voice.example") : AutoCloseable {
    private class Pass(val room: String, val identity: String, val canListen: Boolean, val canPublish: Boolean)

    private val passes = ConcurrentHashMap<String, Pass>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://127.0.0.1:${http.address.port}/voice/livekit/token"

    init {
        http.createContext("/voice/livekit/token") { exchange ->
            val pass = passes[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            val body = pass?.let {
                JSONObject()
                    .put("room", it.room)
                    .put("identity", it.identity)
                    .put("server_url", serverUrl)
                    .put("can_listen", it.canListen)
                    .put("expires_at", System.currentTimeMillis() / 1000 + 3600)
                    .put("participant_token", LiveKitServer.mintToken(it.room, it.identity, it.canPublish, it.canListen))
                    .toString().toByteArray()
            }
            exchange.sendResponseHeaders(if (body == null) 401 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        http.start()
    }

    fun add(pass: String, room: String, identity: String, canListen: Boolean = true, canPublish: Boolean = true) {
        passes[pass] = Pass(room, identity, canListen, canPublish)
    }

    override fun close() = http.stop(0)
}
