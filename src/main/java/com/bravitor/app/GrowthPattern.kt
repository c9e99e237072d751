/*
 * Describes one observed growth pattern with its category and observation count.
 */
package com.bravitor.app

data class GrowthPattern(
    val title: String,
    val detail: String,
    val observations: Int,
    val category: MemoryCategory,
)
