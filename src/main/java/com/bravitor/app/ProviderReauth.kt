/*
 * Carries a provider name plus an optional identity token or authorization code.
 */
package com.bravitor.app

data class ProviderReauth(
    val provider: String,
    val identityToken: String? = null,
    val authorizationCode: String? = null
)
