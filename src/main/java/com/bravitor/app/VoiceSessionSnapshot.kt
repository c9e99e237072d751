package com.bravitor.app

/**
 * Immutable state of a voice session.
 */
data class VoiceSessionSnapshot(
    val status: VoiceSessionStatus = VoiceSessionStatus.IDLE,
    val rehearsalId: String? = null,
    val conversationId: String? = null,
    val counterpartName: String? = null,
    val counterpartProfileId: String? = null,
    val latestAgentText: String = "",
    val latestUserText: String = "",
    val emotion: String = "GUARDED",
    val phase: String = "Opening",
    val intensity: String = "medium",
    val delivery: String = "direct",
    val mode: String = "listening",
    val hintIndex: Int = 0,
    val activeCue: String? = null,
    val errorMessage: String? = null,
)
