// Stand-in for the unserved voice SDK: only the members this app uses.
package io.elevenlabs

import io.elevenlabs.models.ConversationEvent
import io.elevenlabs.models.ConversationMode
import io.elevenlabs.models.ConversationStatus
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A scripted session: connects, speaks the opening line from the "opening_prompt" variable,
 * sends one emit_scene_state tool call built from the variables, then listens. What the user
 * says reaches it through [hear] (the device stand-in's `say`), as the microphone would.
 */
class ConversationSession internal constructor(private val config: ConversationConfig) {
    data class ToolResult(val toolCallId: String, val result: String, val isError: Boolean)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile var status: ConversationStatus = ConversationStatus.DISCONNECTED
        private set
    @Volatile var mode: ConversationMode = ConversationMode.LISTENING
        private set
    val toolResults: MutableList<ToolResult> = Collections.synchronizedList(mutableListOf())

    private val userEventIds = AtomicInteger(1)

    internal fun start() {
        live = this
        scope.launch {
            val variables = config.dynamicVariables.orEmpty()
            delay(StepMillis)
            setStatus(ConversationStatus.CONNECTING)
            delay(StepMillis)
            val id = "conv_" + UUID.randomUUID().toString().replace("-", "")
            setStatus(ConversationStatus.CONNECTED)
            config.onConnect?.invoke(id)
            delay(StepMillis)
            setMode(ConversationMode.SPEAKING)
            val opening = variables["opening_prompt"]?.toString().orEmpty()
            if (opening.isNotBlank()) config.onAgentResponse?.invoke(opening, 1)
            delay(StepMillis)
            config.onClientToolCall?.invoke(
                ConversationEvent.ClientToolCall(
                    toolName = "emit_scene_state",
                    toolCallId = "tool_" + UUID.randomUUID().toString().replace("-", ""),
                    parameters = mapOf(
                        "emotion" to (variables["counterpart_emotion"]?.toString() ?: "GUARDED"),
                        "phase" to "opening",
                        "intensity" to (variables["counterpart_pushback_level"]?.toString() ?: "medium"),
                        "delivery" to (variables["voice_tone"]?.toString() ?: "direct"),
                        "end_ready" to false,
                    ),
                    expectsResponse = true,
                ),
            )
            delay(StepMillis)
            setMode(ConversationMode.LISTENING)
        }
    }

    /** The user's speech, transcribed and reported as the voice service reports the microphone's. */
    fun hear(text: String) {
        scope.launch { config.onUserTranscript?.invoke(text, userEventIds.incrementAndGet()) }
    }

    fun sendToolResult(toolCallId: String, result: String, isError: Boolean = false) {
        toolResults += ToolResult(toolCallId, result, isError)
    }

    suspend fun endSession() {
        if (live === this) live = null
        scope.cancel()
        delay(StepMillis)
        setStatus(ConversationStatus.DISCONNECTED)
        config.onDisconnect?.invoke()
    }

    private fun setStatus(next: ConversationStatus) {
        status = next
        config.onStatusChange?.invoke(next)
    }

    private fun setMode(next: ConversationMode) {
        mode = next
        config.onModeChange?.invoke(next)
    }

    companion object {
        private const val StepMillis = 30L

        /** The call that is on now, if any: the one the user's speech goes to. */
        @Volatile var live: ConversationSession? = null
            private set
    }
}
