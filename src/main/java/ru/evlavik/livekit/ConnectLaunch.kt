package ru.evlavik.livekit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Starts the session connection in the bridge scope, reporting failures through the session error handler.
internal class ConnectLaunch(
    private val id: Long,
    private val channel: String,
    private val account: String,
    private val token: String,
    private val requestedAt: Long,
) : () -> Job {
    /**
     * The error handler is bound to this id, so failures are reported against this attempt. The
     * Job is returned to the caller.
     */
    override fun invoke(): Job = VoiceBridge.scope.launch(VoiceBridgeSessionErrorHandler(id)) {
        VoiceBridge.connectSession(id, channel, account, token, requestedAt)
    }
}
