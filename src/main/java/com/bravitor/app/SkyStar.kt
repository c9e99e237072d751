/*
 * Immutable values for one star: position, dp radius, alpha, speed, phase, depth, tint.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color

internal class SkyStar(
    val x: Float, val y: Float, val radiusDp: Float,
    val alpha: Float, val speed: Float, val phase: Float,
    val depth: Float, val tint: Color,
)
