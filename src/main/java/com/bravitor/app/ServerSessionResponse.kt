package com.bravitor.app

/**
 * A session issued by the backend; expiresAt is an ISO-8601 instant.
 */
data class ServerSessionResponse(
    val userId: String,
    val sessionToken: String,
    val expiresAt: String,
    val isNewUser: Boolean,
)
