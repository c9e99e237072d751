package com.bravitor.app

/**
 * All five values are unvalidated Floats.
 */
internal data class GrowthStar(val x: Float, val y: Float, val radius: Float, val alpha: Float, val phase: Float)
