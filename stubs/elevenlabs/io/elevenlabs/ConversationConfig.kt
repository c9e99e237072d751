// Stand-in for the unserved voice SDK: only the members this app uses.
package io.elevenlabs

import io.elevenlabs.models.ConversationEvent
import io.elevenlabs.models.ConversationMode
import io.elevenlabs.models.ConversationStatus

data class ConversationConfig(
    val conversationToken: String? = null,
    val userId: String? = null,
    val overrides: Overrides? = null,
    val dynamicVariables: Map<String, Any>? = null,
    val onConnect: ((conversationId: String) -> Unit)? = null,
    val onModeChange: ((mode: ConversationMode) -> Unit)? = null,
    val onStatusChange: ((status: ConversationStatus) -> Unit)? = null,
    val onClientToolCall: ((toolCall: ConversationEvent.ClientToolCall) -> Unit)? = null,
    val onUserTranscript: ((text: String, eventId: Int) -> Unit)? = null,
    val onAgentResponse: ((text: String, eventId: Int) -> Unit)? = null,
    val onAgentResponseCorrection: ((correctedText: String, eventId: Int) -> Unit)? = null,
    val onDisconnect: (() -> Unit)? = null,
    val onError: ((code: Int, message: String?) -> Unit)? = null,
)

data class Overrides(
    val tts: TtsOverrides? = null,
)

data class TtsOverrides(
    val voiceId: String? = null,
)

data class PromptOverrides(
    val prompt: String? = null,
)

enum class Language(val code: String) {
    EN("en"),
}

data class MutedSpeechEvent(
    val audioLevel: Float,
)
