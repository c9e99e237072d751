/*
 * Lists the four possible states carried by a rehearsal status.
 */
package com.bravitor.app

enum class RehearsalStatusState {
    PROCESSING,
    RETRYING,
    READY,
    FAILED
}
