/*
 * Immutable value pairing a note's title and detail with a memory category.
 */
package com.bravitor.app

data class ProjectionNote(
    val title: String,
    val detail: String,
    val category: MemoryCategory,
)
