/*
 * Reports an activity level of 255 only when the user is speaking and allowed, otherwise 0.
 */
package ru.evlavik.livekit

object IrisSpeaking {
    @JvmStatic
    fun activityVolume(isSpeaking: Boolean, allowed: Boolean): Int = if (isSpeaking && allowed) 255 else 0
}
