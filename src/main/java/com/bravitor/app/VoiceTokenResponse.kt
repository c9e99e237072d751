/*
 * Holds the rehearsal id, conversation token and conversation id together.
 */
package com.bravitor.app

data class VoiceTokenResponse(
    val rehearsalId: String,
    val conversationToken: String,
    val conversationId: String,
)
