/*
 * Enumerates the status values a voice session snapshot holds; snapshots default to IDLE.
 */
package com.bravitor.app

enum class VoiceSessionStatus {
    IDLE,
    CONNECTING,
    LIVE,
    ENDING,
    COMPLETE,
    ERROR,
}
