/*
 * One turn: speaker, text, and an emotion that defaults to null.
 */
package com.bravitor.app

data class TranscriptTurn(val speaker: String, val text: String, val emotion: String? = null)
