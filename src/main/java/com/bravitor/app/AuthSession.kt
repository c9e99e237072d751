/*
 * Maps HTTP status codes to whether a failed restore or sign-out clears local session state.
 */
package com.bravitor.app

fun shouldClearSessionAfterRestoreFailure(statusCode: Int?): Boolean =
    statusCode != null && statusCode in 400..499 && statusCode !in setOf(408, 409, 425, 429)

fun shouldCompleteLocalSignOutAfterFailure(statusCode: Int?): Boolean =
    statusCode == 401
