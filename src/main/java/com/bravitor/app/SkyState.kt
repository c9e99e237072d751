package com.bravitor.app

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * What the sky needs from whoever is drawing it.
 *
 * [seconds] is the clock; [touch] and [touchAt] record where and when it was last touched.
 */
class SkyState {
    /**
     * The clock starts at zero.
     */
    internal var seconds by mutableFloatStateOf(0f)

    /** Where it was last touched, or [Offset.Unspecified]. */
    internal var touch by mutableStateOf(Offset.Unspecified)

    /** When it was last touched, on the same clock as [seconds]. */
    internal var touchAt by mutableFloatStateOf(-100f)
}
