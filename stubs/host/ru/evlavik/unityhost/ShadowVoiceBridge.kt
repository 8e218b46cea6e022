// Stand-in for the Unity game's native side: a Robolectric shadow that receives VoiceBridge.nativeEmit and
// records each event with its JSON, handing it to a listener too.
package ru.evlavik.unityhost

import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.evlavik.livekit.VoiceBridge

@Implements(VoiceBridge::class)
class ShadowVoiceBridge {
    companion object {
        val events = mutableListOf<Pair<String, JSONObject>>()
        var listener: ((String, String) -> Unit)? = null

        @JvmStatic
        @Implementation
        fun nativeEmit(event: String, data: String) {
            synchronized(events) { events += event.removePrefix("RtcEngineEventHandler_") to JSONObject(data) }
            listener?.invoke(event, data)
        }
    }
}
