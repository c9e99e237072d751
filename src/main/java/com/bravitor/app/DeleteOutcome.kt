/*
 * Lists the four possible results of an account-deletion attempt.
 */
package com.bravitor.app

enum class DeleteOutcome {
    DELETED,
    REQUIRES_REAUTH,
    CANCELLED,
    FAILED,
}
