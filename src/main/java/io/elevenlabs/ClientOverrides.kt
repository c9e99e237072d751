package io.elevenlabs

/**
 * Client information overrides.
 *
 * @property source Custom source identifier for the client.
 * @property version Custom version string for the client.
 */

data class ClientOverrides(
    val source: String? = null,
    val version: String? = null
)
