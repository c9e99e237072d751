/*
 * A drawable graph node with position, radius, text, color and a category that defaults to OTHER.
 */
package com.bravitor.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class MemoryGraphNode(
    val id: String,
    val title: String,
    val detail: String,
    val position: Offset,
    val radius: Float,
    val color: Color,
    val label: String,
    val category: MemoryCategory = MemoryCategory.OTHER
)
