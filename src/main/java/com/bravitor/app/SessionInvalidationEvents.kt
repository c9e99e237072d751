package com.bravitor.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Counts sessions that ended outside the app's own sign-out and deletion, until the app has
 * handled them.
 */
object SessionInvalidationEvents {
    private val state = MutableStateFlow(0)
    val version: StateFlow<Int> = state

    /**
     * Each call changes the value, so StateFlow never drops a repeat as equal.
     */
    fun invalidate() {
        state.value += 1
    }

    fun consume() {
        state.value = 0
    }
}
