/*
 * Holds one conversation's scenario id, counterpart and ordered transcript turns.
 */
package com.bravitor.app

data class ConversationTranscript(
    val scenarioId: String,
    val counterpart: String,
    val turns: List<TranscriptTurn>
)
