package com.bravitor.app

/**
 * File-private, so only code in this file can build or read cues.
 */
private data class PracticeCue(
    val number: String,
    val title: String,
    val detail: String,
)
