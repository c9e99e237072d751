// Stand-in for the unserved voice SDK: only the members this app uses.
package io.elevenlabs.models

sealed class ConversationEvent {
    data class ClientToolCall(
        val toolName: String,
        val toolCallId: String,
        val parameters: Map<String, Any>,
        val expectsResponse: Boolean,
    ) : ConversationEvent()
}

enum class ConversationStatus { CONNECTING, CONNECTED, DISCONNECTED, ERROR }

enum class ConversationMode { SPEAKING, LISTENING }
