/*
 * A drawable graph link holding both endpoint ids and their positions, plus text, color and a
 * category that defaults to OTHER.
 */
package com.bravitor.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class MemoryGraphConnection(
    val id: String,
    val fromId: String,
    val toId: String,
    val from: Offset,
    val to: Offset,
    val title: String,
    val detail: String,
    val color: Color,
    val category: MemoryCategory = MemoryCategory.OTHER
)
