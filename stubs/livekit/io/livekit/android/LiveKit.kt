// Stand-in for the LiveKit Android SDK's entry point (io.livekit:livekit-android), whose WebRTC core is native
// Android code that cannot run here. Its rooms live in this process and are served by LiveKitServer.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
