/*
 * Carries the result of an account-deletion attempt, plus the provider to reauthenticate with and
 * an optional message; the companion factories set only the fields each outcome uses.
 */
package com.bravitor.app

data class DeleteAccountResult(
    val outcome: DeleteOutcome,
    val reauthProvider: String? = null,
    val message: String? = null,
) {
    val succeeded: Boolean get() = outcome == DeleteOutcome.DELETED

    companion object {
        val deleted = DeleteAccountResult(DeleteOutcome.DELETED)
        val cancelled = DeleteAccountResult(DeleteOutcome.CANCELLED)
        fun reauth(provider: String, message: String? = null) =
            DeleteAccountResult(DeleteOutcome.REQUIRES_REAUTH, reauthProvider = provider, message = message)
        fun failed(message: String? = null) =
            DeleteAccountResult(DeleteOutcome.FAILED, message = message)
    }
}
