/*
 * Checks a free-text description and goal, posts them to the custom-scenario endpoint, and turns
 * the JSON reply into exactly one Scenario. createCustomScenario calls canGenerateCustomScenario
 * before the request, so the trimmed text it sends always fits the length limits. Failures surface
 * as exceptions: customScenarioErrorMessage turns a CustomScenarioRequestException status code
 * into user text, and isAvailable hides custom scenarios once their expiry time has passed.
 */
package com.bravitor.app

import kotlin.random.Random

internal const val CUSTOM_DESCRIPTION_MIN = 30
internal const val CUSTOM_DESCRIPTION_MAX = 2000
internal const val CUSTOM_GOAL_MAX = 300

/**
 * Each of the 32 characters is drawn separately from the 16 lowercase hex digits, and the result
 * is sent as request_id.
 */
fun newCustomScenarioRequestId(): String =
    List(32) { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")

/**
 * Both fields are measured after trimming, so 25 letters padded with spaces to 35 characters still
 * fails the 30-character minimum, while an empty goal (length 0) passes.
 */
internal fun canGenerateCustomScenario(description: String, goal: String): Boolean {
    val trimmedDescription = description.trim()
    return trimmedDescription.length in CUSTOM_DESCRIPTION_MIN..CUSTOM_DESCRIPTION_MAX &&
        goal.trim().length <= CUSTOM_GOAL_MAX
}

fun customScenarioErrorMessage(error: Throwable): String {
    // Any other exception type, or a status code not listed, gets the generic connection message.
    return when ((error as? CustomScenarioRequestException)?.statusCode) {
        400 -> "Add a little more detail: who you\u2019re speaking with, what happened, and what you want to change."
        401 -> "Your session has expired. Sign in again to create your scenario."
        409 -> "Your scenario may still be generating. Wait a moment, then try again."
        422 -> "Describe a workplace conversation you want to handle constructively. Include who is involved and what you want to resolve."
        429 -> "You\u2019ve reached the creation limit for now. Practise a saved scenario and try again later."
        503 -> "Custom scenarios are unavailable right now. Your description is still here; try again later."
        else -> "We couldn\u2019t create your scenario. Your description is still here. Check your connection and try again."
    }
}

/**
 * Built-in scenarios never expire, and a custom one stays available only while expiresAtMillis is
 * strictly greater than now.
 */
fun Scenario.isAvailable(now: Long = currentTimeMillis()): Boolean =
    !isCustom || expiresAtMillis > now

// Keeps only unpublished, unexpired custom scenarios that carry an objective.
internal fun parseCustomScenarios(json: String, now: Long = currentTimeMillis()): List<Scenario> =
    parseConversationCatalog(json).filter { scenario ->
        scenario.isCustom &&
            !scenario.published &&
            scenario.id.startsWith("custom_") &&
            scenario.counterpartObjectiveText.isNotBlank() &&
            scenario.isAvailable(now)
    }

suspend fun createCustomScenario(
    requestId: String,
    description: String,
    goal: String,
): Scenario {
    // Invalid input throws IllegalArgumentException here, before any network call is made.
    require(canGenerateCustomScenario(description, goal))
    val response = PlatformBackend.customScenariosRequest(
        "POST",
        encodeJsonObject(
            mapOf(
                "request_id" to requestId,
                "description" to description.trim(),
                "goal" to goal.trim(),
            ),
        ),
    )
    // This throws when the filtered reply holds zero or several scenarios, and also when the
    // single returned scenario is already expired.
    return parseCustomScenarios(response).singleOrNull()
        ?: error("The scenario response was incomplete")
}
