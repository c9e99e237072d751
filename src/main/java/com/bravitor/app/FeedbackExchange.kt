package com.bravitor.app

/**
 * File-private, so only code in this file can build an exchange.
 */
private data class FeedbackExchange(
    val userQuote: String,
    val reactionQuote: String,
    val reactionEmotion: String
)
