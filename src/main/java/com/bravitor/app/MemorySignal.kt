/*
 * Holds one categorized memory entry; observations defaults to one.
 */
package com.bravitor.app

data class MemorySignal(
    val id: String,
    val label: String,
    val title: String,
    val detail: String,
    val category: MemoryCategory,
    val observations: Int = 1,
)
