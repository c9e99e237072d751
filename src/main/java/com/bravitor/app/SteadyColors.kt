/*
 * Fixed palette read by the theme and drawing code. Each color is an ARGB constant whose leading
 * byte is alpha, so Line, LineBright and CardEdge are translucent while the rest are opaque.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color

object SteadyColors {
    // The sky.
    val Canvas = Color(0xFF03050B)
    val CanvasDeep = Color(0xFF010206)

    val Surface = Color(0xFF05060B)
    val Glass = Color(0xFF040509)
    val SurfaceRaised = Color(0xFF070910)

    /**
     * Its alpha is lower than LineBright's, so it draws fainter over the same background.
     */
    val Line = Color(0x2497B1EB)
    val LineBright = Color(0x5CA9C3F5)
    // The edge a card draws itself with.
    val CardEdge = Color(0x5CA3B8E3)

    val Ink = Color(0xFFF3F6FC)
    val MutedInk = Color(0xFFAAB6CE)
    val FaintInk = Color(0xFF8491AA)

    val Accent = Color(0xFFDCE7FF)
    val AccentSoft = Color(0xFF090D18)
    val AccentDeep = Color(0xFF7F9AD6)
    val Glow = Color(0xFF6E93F0)
    val Moon = Color(0xFFC8D9FF)

    val Warm = Color(0xFFD9DFEA)
    val Amber = Color(0xFFBDC6D8)
    val Rust = Color(0xFFD08A8A)
}
