// Stand-in for the Unity engine's player class: only the static currentActivity that VoiceBridge reads by
// reflection to route the volume keys. The example and the tests put a Robolectric Activity there.
package com.unity3d.player

import android.app.Activity

/**
 * Only the static field is imitated, and nothing here sets it; Unity's player sets it when
 * created.
 */
object UnityPlayer {
    @JvmField
    var currentActivity: Activity? = null
}
