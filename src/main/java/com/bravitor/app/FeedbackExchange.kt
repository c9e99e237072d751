/*
 * Groups one user quote with the counterpart's reply and emotion label.
 */
package com.bravitor.app

internal data class FeedbackExchange(
    val userQuote: String,
    val reactionQuote: String,
    val reactionEmotion: String
)
