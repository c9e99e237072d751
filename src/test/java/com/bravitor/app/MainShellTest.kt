/*
 * Runs the main shell under Robolectric against a backend that serves a catalog from a temporary
 * file. The tests cover catalog merging, onboarding, growth and profile with a tapped signal, the
 * full list, and settings kept across a restart. The backend rule starts before the activity. A
 * reflective reset before and after each test empties the process-wide catalog cache, so each test
 * loads from its own backend.
 */
package com.bravitor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Jobs 7 to 12, against a backend that serves a catalog. */
@RunWith(AndroidJUnit4::class)
class MainShellTest {
    /**
     * The remote file reuses the bundled id ask-for-a-raise with a new title and adds remote-day.
     */
    private val remoteCatalog = File.createTempFile("catalog", ".json").apply {
        deleteOnExit()
        writeText("""[${catalogEntry("ask-for-a-raise", "Ask for a pay rise", 10)},${catalogEntry("remote-day", "Agree a remote day", 15)}]""")
    }
    private val backend = BackendRule("--catalog", remoteCatalog.path)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    // The catalog is cached per process: each test asks its own backend and leaves no merged list behind.
    @Before @After
    fun forgetLoadedCatalog() {
        // Sets the static field cachedScenarios to null by reflection; this depends on that exact
        // field name.
        ConversationCatalog::class.java.getDeclaredField("cachedScenarios").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun catalogIsTheBundledListMergedWithTheBackends() {
        compose.signInToOnboarding()
        compose.waitForText("Agree a remote day")
        compose.waitForText("Ask for a pay rise")
        compose.waitForText("Decline extra work")
        // The bundled title for the replaced id must be gone, while bundled entries with no remote
        // match, such as Decline extra work, stay.
        assertTrue(compose.onAllNodes(hasText("Ask for a raise")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun onboardingOpensABriefThenGettingStartedLeadsHome() {
        compose.signInToOnboarding()
        compose.press("Give hard feedback to a peer")
        compose.waitForText("Another counterpart")
        compose.press("Back")
        compose.press("Get started")
        compose.waitForText("You're ready")
        compose.press("Continue")
        compose.waitForText("See all conversations")
    }

    @Test
    fun growthAndProfileShowTheProjectionAndATappedSignal() {
        compose.signInToMain()
        compose.press("Growth")
        compose.waitForText("Complete a rehearsal to receive your first feedback note.")
        // Finishing a rehearsal on the backend changes nothing on screen until Refresh fetches the
        // projection again.
        backend.finishRehearsal("ask-for-a-raise")
        compose.press("Refresh")
        compose.waitForText("1 rehearsal · score")
        // The map lies below the small test window's fold: its node is picked by the map's own accessibility action.
        val map = compose.waitFor(hasContentDescription("with 1 recorded signals", substring = true))
        // The custom action's lambda is run directly on the UI thread because it changes Compose
        // state.
        compose.runOnUiThread {
            map.fetchSemanticsNode().config[SemanticsActions.CustomActions]
                .single { it.label == "Show recorded signal: Ask for a pay rise" }.action()
        }
        // The signal's detail shows only after the action has run.
        compose.waitForText("1 rehearsal, best score")
        compose.press("Profile")
        compose.waitForText("Strongest in")
        compose.waitForText("Return to “Ask for a pay rise”")
    }

    @Test
    fun browseAllOpensTheFullListInsideTheShell() {
        compose.signInToOnboarding()
        compose.press("Browse all conversations")
        compose.waitForText("Create your own")
        compose.waitForText("Agree a remote day")
        compose.press("Close")
        compose.press("See all conversations")
        compose.waitForText("Create your own")
    }

    @Test
    fun displayNameAndVoiceToneAreKeptAcrossARestart() {
        compose.signInToMain()
        compose.press("Settings")
        compose.press("Edit name")
        compose.typeInto("Name", "Robin")
        compose.press("Save")
        compose.press("Gentle")
        // Recreating the activity checks that name and tone were stored, not only held in memory.
        compose.activityRule.scenario.recreate()
        compose.waitForText(", Robin.")
        compose.press("Settings")
        // After the restart, Gentle must still be the selected tone.
        compose.waitFor(hasText("Gentle") and isSelected())
    }
}
