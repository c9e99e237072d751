/*
 * Immutable value holding a numbered practice cue's title and detail text.
 */
package com.bravitor.app

internal data class PracticeCue(
    val number: String,
    val title: String,
    val detail: String,
)
