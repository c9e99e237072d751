/*
 * Holds one chosen memory item with plain and personalized detail; category defaults to OTHER.
 */
package com.bravitor.app

data class MemorySelection(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String,
    val personalizedDetail: String,
    val category: MemoryCategory = MemoryCategory.OTHER,
)
