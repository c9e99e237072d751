/*
 * Runs one voice rehearsal at a time, bridging the attached Android activity, the app backend and
 * the ElevenLabs conversation SDK. start checks the host, the backend setting and the microphone
 * permission, then startWithToken fetches a conversation token on an IO coroutine and
 * startSdkSession opens the SDK session on the main thread. Every SDK callback reaches
 * VoiceSessionStore through postVoiceUpdate, which drops it unless its generation still matches
 * sessionGeneration. The host activity must call attachHost before start, forward the microphone
 * permission answer to onPermissionResult, and call detachHost when it goes away.
 */
package com.bravitor.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import io.elevenlabs.ConversationClient
import io.elevenlabs.ConversationConfig
import io.elevenlabs.ConversationSession
import io.elevenlabs.Overrides
import io.elevenlabs.TtsOverrides
import io.elevenlabs.models.ConversationEvent
import io.elevenlabs.models.ConversationStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PlatformVoiceSession {
    /**
     * SupervisorJob keeps one failed token or end request from cancelling the scope for later
     * sessions, and Dispatchers.IO carries the blocking backend request.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    // Bumped on every start and end so callbacks from an older session are ignored.
    @Volatile private var sessionGeneration = 0L
    /**
     * Set only by attachHost, so a host that is not an Activity leaves it null and start reports
     * an error.
     */
    private var activity: Activity? = null
    private var session: ConversationSession? = null
    /**
     * Holds the launch while the microphone permission dialog is open. onPermissionResult and end
     * clear it.
     */
    private var pendingLaunch: VoiceSessionLaunch? = null
    /**
     * The activity that the running SDK session was started with. detachHost compares it by
     * identity to decide whether leaving should end the session.
     */
    private var sessionHost: Activity? = null

    val isConfigured: Boolean
        get() = RuntimeConfig.backendBaseUrl.isNotBlank()

    fun attachHost(host: Any?) {
        activity = host as? Activity
        AuthSessionStore.attachHost(host)
    }

    /**
     * Ends the session only when the leaving activity owns the SDK session or is waiting on a
     * permission answer. Detaching any other host just clears the reference.
     */
    fun detachHost(host: Any?) {
        val sdkHost = sessionHost === host
        val permissionHost = activity === host && pendingLaunch != null
        if (activity === host) activity = null
        // The Activity check keeps a null host from ending anything, even though null ===
        // sessionHost holds when no session exists.
        if ((sdkHost || permissionHost) && host is Activity) end()
    }

    fun onPermissionResult(granted: Boolean) {
        // An answer that arrives after end has cleared pendingLaunch is ignored.
        val launch = pendingLaunch ?: return
        pendingLaunch = null
        if (!granted) {
            VoiceSessionStore.onError("Microphone access is required for a voice rehearsal.")
            return
        }
        startWithToken(launch)
    }

    fun start(launch: VoiceSessionLaunch) {
        // The bump comes before the early returns, so callbacks from an earlier session are
        // dropped even when this start fails.
        sessionGeneration += 1
        val host = activity ?: run {
            VoiceSessionStore.onError("The Android voice host is not attached yet.")
            return
        }
        if (!isConfigured) {
            VoiceSessionStore.onError("Voice backend is not configured for this build.")
            return
        }
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The launch resumes in onPermissionResult once the activity reports the answer.
            pendingLaunch = launch
            ActivityCompat.requestPermissions(
                host,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                microphoneRequestCode,
            )
            return
        }
        startWithToken(launch)
    }

    private fun startWithToken(launch: VoiceSessionLaunch) {
        // If start or end runs while the token request is in flight, this captured value goes
        // stale and the result is discarded.
        val generation = sessionGeneration
        VoiceSessionStore.onConnecting()
        scope.launch {
            val result = runCatching {
                if (AuthSessionStore.sessionToken.isNullOrBlank()) {
                    error("Could not establish a secure voice session.")
                }
                requestTokenWithConflictRetry(launch, generation)
            }
            result.onSuccess { (effectiveLaunch, token) ->
                if (generation != sessionGeneration) return@onSuccess
                withContext(Dispatchers.Main) {
                    if (generation != sessionGeneration) return@withContext
                    startSdkSession(effectiveLaunch, token)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                postVoiceUpdate(generation) {
                    VoiceSessionStore.onError("Could not start the voice rehearsal. Please try again.")
                }
            }
        }
    }

    /**
     * On HTTP 409 it asks VoiceSessionStore for a new attempt on the main thread and retries once.
     * It returns whichever launch produced the token, and a second failure propagates.
     */
    private suspend fun requestTokenWithConflictRetry(
        launch: VoiceSessionLaunch,
        generation: Long,
    ): Pair<VoiceSessionLaunch, VoiceTokenResponse> = try {
        launch to requestToken(launch)
    } catch (error: BackendHttpException) {
        if (error.statusCode != 409) throw error
        val freshLaunch = withContext(Dispatchers.Main) {
            if (generation != sessionGeneration) throw CancellationException("Voice session ended.")
            VoiceSessionStore.newAttempt(launch)
        }
        freshLaunch to requestToken(freshLaunch)
    }

    private suspend fun startSdkSession(launch: VoiceSessionLaunch, token: VoiceTokenResponse) {
        // This equals the caller's generation, because startWithToken checked it on the main
        // thread just before calling.
        val generation = sessionGeneration
        val host = activity ?: run {
            VoiceSessionStore.onError("The Android voice host was closed before the session started.")
            return
        }
        runCatching {
            val config = ConversationConfig(
                conversationToken = token.conversationToken,
                userId = launch.userName,
                overrides = Overrides(
                    tts = TtsOverrides(voiceId = launch.counterpartProfile.voiceId),
                ),
                dynamicVariables = launch.dynamicVariables.mapValues { it.value as Any },
                onConnect = { conversationId ->
                    postVoiceUpdate(generation) {
                        VoiceSessionStore.onConnected(conversationId)
                    }
                },
                onModeChange = { mode ->
                    postVoiceUpdate(generation) {
                        // The SDK mode's enum name is forwarded in lower case.
                        VoiceSessionStore.onMode(mode.name.lowercase())
                    }
                },
                onStatusChange = { status ->
                    postVoiceUpdate(generation) {
                        // Statuses other than these three are ignored.
                        when (status) {
                            ConversationStatus.CONNECTING -> VoiceSessionStore.onConnecting()
                            ConversationStatus.CONNECTED -> VoiceSessionStore.onConnected()
                            ConversationStatus.ERROR -> {
                                VoiceSessionStore.onError("ElevenLabs reported a connection error.")
                            }
                            else -> Unit
                        }
                    }
                },
                onClientToolCall = { toolCall ->
                    postVoiceUpdate(generation) { handleSceneTool(toolCall) }
                },
                onUserTranscript = { text, _ ->
                    postVoiceUpdate(generation) {
                        VoiceSessionStore.onUserTranscript(text)
                    }
                },
                onAgentResponse = { text, _ ->
                    postVoiceUpdate(generation) {
                        VoiceSessionStore.onAgentResponse(text)
                    }
                },
                onAgentResponseCorrection = { text, _ ->
                    postVoiceUpdate(generation) {
                        // Corrections go through the same path as fresh responses, so the store
                        // gets the corrected text in their place.
                        VoiceSessionStore.onAgentResponse(text)
                    }
                },
                onDisconnect = {
                    postVoiceUpdate(generation) {
                        // This runs only while the generation is current. After end has bumped it,
                        // end publishes completion itself.
                        session = null
                        sessionHost = null
                        VoiceSessionStore.onComplete()
                    }
                },
                onError = { _, _ ->
                    postVoiceUpdate(generation) {
                        VoiceSessionStore.onError("The voice provider ended the rehearsal with an error.")
                    }
                },
            )
            // Set before startSession so that the failure branch can clear it again.
            sessionHost = host
            session = ConversationClient.startSession(config, host)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            sessionHost = null
            VoiceSessionStore.onError("Could not connect to the voice rehearsal.")
        }
    }

    /**
     * Only emit_scene_state is handled, and any other tool name gets an error result. Parameters
     * of the wrong type become null through the as? casts.
     */
    private fun handleSceneTool(toolCall: ConversationEvent.ClientToolCall) {
        if (toolCall.toolName != "emit_scene_state") {
            session?.sendToolResult(
                toolCall.toolCallId,
                "Unknown client tool: ${toolCall.toolName}",
                isError = true,
            )
            return
        }
        VoiceSessionStore.onSceneState(
            emotion = toolCall.parameters["emotion"] as? String,
            phase = toolCall.parameters["phase"] as? String,
            intensity = toolCall.parameters["intensity"] as? String,
            delivery = toolCall.parameters["delivery"] as? String,
            endReady = toolCall.parameters["end_ready"] as? Boolean,
        )
        // A result is sent only when the agent waits for one.
        if (toolCall.expectsResponse) {
            session?.sendToolResult(toolCall.toolCallId, "Scene state updated.")
        }
    }

    fun end() {
        // The bump silences every callback still queued from the current session. The new value is
        // captured so this method's own completion can still be published.
        sessionGeneration += 1
        val generation = sessionGeneration
        pendingLaunch = null
        sessionHost = null
        val active = session
        if (active == null) {
            // With no SDK session, a token request may still be in flight. A CONNECTING or ENDING
            // state is then closed as complete, and any other state is left as it is.
            if (VoiceSessionStore.snapshot.status == VoiceSessionStatus.CONNECTING ||
                VoiceSessionStore.snapshot.status == VoiceSessionStatus.ENDING
            ) VoiceSessionStore.onComplete()
            return
        }
        // The reference is cleared before the asynchronous endSession, so later end calls take the
        // no-session path.
        session = null
        scope.launch {
            val result = runCatching { active.endSession() }
            val error = result.exceptionOrNull()
            if (error is CancellationException) throw error
            // If a new start bumps the generation before endSession returns, its success or
            // failure is not published.
            if (result.isFailure) postVoiceUpdate(generation) {
                VoiceSessionStore.onError("Could not end the voice rehearsal. Please try again.")
            }
            if (result.isSuccess) postVoiceUpdate(generation) { VoiceSessionStore.onComplete() }
        }
    }

    /**
     * Runs the update inline when already on the main thread and posts it otherwise. The
     * generation is compared when the update runs, not when it is posted.
     */
    private fun postVoiceUpdate(generation: Long, update: () -> Unit) {
        fun publishIfCurrent() {
            if (generation == sessionGeneration) update()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            publishIfCurrent()
        } else {
            mainHandler.post { publishIfCurrent() }
        }
    }

    private fun requestToken(launch: VoiceSessionLaunch): VoiceTokenResponse {
        // userName is sent as both user_id and user_name.
        val body = encodeJsonObject(
            mapOf(
                "rehearsal_id" to launch.rehearsalId,
                "user_id" to launch.userName,
                "user_name" to launch.userName,
                "scenario_id" to launch.scenario.id,
                "scenario_context" to launch.scenario.context,
                "counterpart_role" to launch.scenario.role,
                "counterpart_profile_id" to launch.counterpartProfile.id,
                "dynamic_variables" to launch.dynamicVariables,
            ),
        )
        // A null parse result becomes an IllegalStateException, which startWithToken catches and
        // reports as the generic start error.
        return checkNotNull(
            parseVoiceTokenResponse(
                request("POST", "${RuntimeConfig.backendBaseUrl}/v1/rehearsals/token", body),
            ),
        ) { "Voice backend returned an invalid token response." }
    }
}
