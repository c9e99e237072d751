/*
 * Checks custom-scenario rules with plain JUnit: the length limits on description and goal, which
 * saved scenarios are kept and until when, and one pass of the session-expiry watcher. The helper
 * custom builds an unpublished custom entry with an objective and an expiry time, and the tests
 * change one field at a time.
 */
package com.bravitor.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules custom scenarios (jobs 13 and 14) rest on. Plain JUnit. */
class CustomScenarioRulesTest {
    /**
     * The tests rely on a repeated key in extra, such as published, taking the place of the
     * earlier one.
     */
    private fun custom(id: String, expiresAt: Long, extra: String = "") = catalogEntry(
        id, "T", 0, ""","custom":true,"published":false,"counterpartObjective":"Agree","expiresAtMillis":$expiresAt$extra""",
    )

    @Test
    fun descriptionAndGoalLimitsCountTrimmedText() {
        // Trimmed length counts: 29 characters with padding fail the minimum of 30, 300 goal
        // characters after 10 spaces pass, and 2001 description or 301 goal characters fail.
        assertFalse(canGenerateCustomScenario("  " + "x".repeat(29) + "   ", ""))
        assertTrue(canGenerateCustomScenario("x".repeat(30), " ".repeat(10) + "g".repeat(300)))
        assertFalse(canGenerateCustomScenario("x".repeat(2001), ""))
        assertFalse(canGenerateCustomScenario("x".repeat(30), "g".repeat(301)))
    }

    @Test
    fun onlyUnexpiredPrivateScenariosWithAnObjectiveAreKept() {
        val json = """{"conversations":[${custom("custom_ok", 2_000)},${custom("custom_old", 1_000)},${custom("plain", 2_000)},
            ${custom("custom_public", 2_000, ",\"published\":true")},${custom("custom_aimless", 2_000, ",\"counterpartObjective\":\"\"")}]}"""
        // At now = 1000, custom_old, expiring at 1000, is already gone; plain has no custom_ id,
        // custom_public is published and custom_aimless has an empty objective, so only custom_ok
        // remains.
        assertEquals(listOf("custom_ok"), parseCustomScenarios(json, now = 1_000).map { it.id })
        val kept = parseCustomScenarios(json, now = 1_000).single()
        // Availability ends at the expiry instant itself: 1999 is available, 2000 is not.
        assertTrue(kept.isAvailable(now = 1_999))
        assertFalse(kept.isAvailable(now = 2_000))
    }

    @Test
    fun theExpiryWatcherDropsAScenarioThatHasExpiredAndTheDraft() {
        // custom_live expires far ahead and custom_gone at 1 ms; both pass parsing at now = 0.
        val live = parseCustomScenarios("[${custom("custom_live", Long.MAX_VALUE / 2)}]", now = 0).single()
        val expired = parseCustomScenarios("[${custom("custom_gone", 1)}]", now = 0).single()
        val scenarios = mutableStateOf(listOf(live, expired))
        val description = mutableStateOf("draft")
        runBlocking {
            // One pass of the watcher runs before its first delay.
            withTimeoutOrNull(200) {
                watchSessionExpiry(
                    "token", scenarios, description, mutableStateOf("goal"), mutableStateOf("id"),
                    mutableStateOf<Scenario?>(null), mutableStateOf<ConversationTranscript?>(null),
                    mutableStateOf<FeedbackResult?>(null), mutableStateOf<String?>(null), mutableStateOf(false),
                    mutableStateOf(false), mutableStateOf<Scenario?>(null), mutableStateOf(false), mutableStateOf<String?>(null),
                    mutableStateOf(AppDestination.MAIN), mutableStateOf<UserProjection?>(null), mutableStateOf(0),
                )
            }
        }
        // The expired scenario is gone and the draft description is cleared; the other states are
        // not checked.
        assertEquals(listOf("custom_live"), scenarios.value.map { it.id })
        assertEquals("", description.value)
    }
}
