/*
 * Runs the custom-scenario screens under Robolectric against the local backend. One test checks
 * the description limit and the backend's refusal before a brief opens. The other checks that
 * saved scenarios load after a restart whose first load fails, once Retry is pressed.
 */
package com.bravitor.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Jobs 13 and 14: creating a custom scenario, and syncing the saved ones. */
@RunWith(AndroidJUnit4::class)
class CustomScenarioTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The backend is the outer rule, so its URL and cleared session are set before the activity
     * launches, and it stops only after the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val description = "My manager moved my deadline twice without asking me, and the team now blames me."

    @Test
    fun aShortDescriptionIsRefusedAndAValidOneOpensItsBrief() {
        compose.signInToMain()
        compose.press("See all conversations")
        compose.press("Create your own")
        compose.typeInto("What happened", "Deadline moved again")
        compose.waitForText("20 / 2000 characters, at least 30")
        // The button is disabled at 20 characters, yet the click is still sent; the backend list
        // must then hold no custom_ scenario.
        compose.waitFor(hasText("Create scenario") and hasClickAction()).assertIsNotEnabled()
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(500)
        assertFalse("custom_" in backend.api("GET", "/v1/me/scenarios"))
        // Long enough, but not a conversation: the backend's refusal shows and the draft stays.
        compose.typeInto("What happened", "no no no no no no no no no no no no")
        compose.press("Create scenario")
        compose.waitForText("Describe a workplace conversation you want to handle constructively.")
        compose.waitFor(hasText("no no no no no no no no no no no no") and hasSetTextAction())
        compose.typeInto("What happened", description)
        compose.typeInto("Your goal", "Agree a realistic date")
        compose.press("Create scenario")
        compose.waitForText("Another counterpart")
        // On the brief the description shows as plain text, not in an editable field.
        compose.waitFor(hasText("My manager moved my deadline", substring = true) and !hasSetTextAction())
    }

    @Test
    fun savedScenariosSyncAfterARestartAndAFailedSyncCanBeRetried() {
        compose.signInToMain()
        backend.api("POST", "/v1/me/scenarios", """{"request_id":"r1","description":"$description","goal":""}""")
        // The app restarts while the backend cannot be reached, and then it can again.
        System.setProperty("backendBaseUrl", "http://127.0.0.1:1")
        // Relaunches with the property on port 1, where nothing listens; the property is restored
        // right after, once launch has read it.
        compose.activityRule.scenario.recreate()
        System.setProperty("backendBaseUrl", backend.url)
        compose.waitForText("Your saved scenarios couldn’t be loaded.")
        // Set as well, so that Retry reaches the backend.
        RuntimeConfig.backendBaseUrl = backend.url
        compose.press("Retry")
        compose.waitFor(hasText("My manager moved my deadline", substring = true) and hasClickAction())
    }
}
