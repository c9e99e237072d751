/*
 * Pairs a pattern's display label with its Compose color.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color

internal data class ScenarioPattern(val label: String, val color: Color)
