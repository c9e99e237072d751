/*
 * Snapshot of one rehearsal's state, with optional feedback, error details and a transcript flag.
 */
package com.bravitor.app

data class RehearsalStatus(
    val rehearsalId: String,
    val state: RehearsalStatusState,
    val feedback: FeedbackResult? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val transcriptAvailable: Boolean = false
)
