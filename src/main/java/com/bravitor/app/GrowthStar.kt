package com.bravitor.app

/**
 * File-private; all five values are unvalidated Floats.
 */
private data class GrowthStar(val x: Float, val y: Float, val radius: Float, val alpha: Float, val phase: Float)
