package com.bravitor.app

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Drives a rehearsal from the brief to feedback on the backend and voice-SDK stand-ins.
 *
 * The rule tests beside these need no Android but also run in the Robolectric sandbox: run outside
 * it, first in the shared test JVM, they load android.os.Build without Robolectric's natives, and
 * every Robolectric test after them then fails with NoClassDefFoundError.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough that every action is on screen without scrolling
abstract class RehearsalTestBase(vararg standIn: String) {
    private val backend = BackendRule(*standIn)
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    protected fun signIn() {
        compose.tap("I accept the Terms and Privacy Policy")
        compose.tap("Continue without an account")
        compose.tap("Agree and continue")
    }

    /**
     * single() throws unless exactly one known counterpart name is on screen, so two names shown
     * at once fail as surely as none.
     */
    protected fun counterpartOnScreen() = CounterpartProfiles.all.map { it.name }
        .single { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the app's microphone request as a device does: the choice, then the result. */
    protected fun answerMicrophone(granted: Boolean) {
        // Fails unless the app's latest permission request asked for the microphone alone.
        assertEquals(listOf(RECORD_AUDIO), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        // The grant goes in before the result is delivered, so a permission check the app makes in
        // its result callback already sees it.
        if (granted) shadowOf(compose.activity.application).grantPermissions(RECORD_AUDIO)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(microphoneRequestCode, arrayOf(RECORD_AUDIO), intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        }
    }

    protected fun prepare(granted: Boolean = true) {
        signIn()
        compose.tap("Ask for a raise")
        compose.tap("Start rehearsal")
        compose.waitForText("Before you speak with")
        answerMicrophone(granted)
    }

    protected fun rehearseUntilAnalysis() {
        prepare()
        compose.waitForText("is ready")
        compose.tap("Begin")
        compose.waitForText("You asked for some time about compensation")
        compose.tap("End call")
        compose.waitForText("Analysing your rehearsal")
    }

    /**
     * Polls for up to 15 s of wall time. Each round moves the test's frame clock 100 ms and sleeps
     * 20 ms of real time for the background threads. A condition already true returns at once.
     */
    protected fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle() // runs what the voice session's threads posted to the main looper
            Thread.sleep(20)
        }
    }
}

class RehearsalFlowTest : RehearsalTestBase() {
    @Test
    fun briefShowsTheScenarioAndGivesAnotherCounterpartOnRequest() {
        signIn()
        compose.tap("Ask for a raise")
        compose.waitForText("Your counterpart")
        compose.waitForText("Engineering lead, your manager")
        val first = counterpartOnScreen()
        compose.tap("Another counterpart")
        // The new counterpart arrives asynchronously, so poll rather than assert once.
        until { counterpartOnScreen() != first }
    }

    @Test
    fun deniedMicrophoneShowsTheAppsMessage() {
        prepare(granted = false)
        compose.waitForText("Microphone access is required for a voice rehearsal.")
    }

    @Test
    fun aRehearsalRunsFromPreparationThroughTheCallAndAnalysisToFeedback() {
        prepare()
        compose.waitForText("is ready")
        compose.tap("Begin")
        compose.waitForText("You asked for some time about compensation")
        compose.waitForText("Phase: opening")
        compose.waitForText("Say the number early. ${counterpartOnScreen()} needs the figure") // the cue names who is on the call
        compose.tap("End call")
        compose.waitForText("Analysing your rehearsal")
        compose.waitForText("What landed", 40_000)
        compose.waitForText("Line to keep")
        // On success no retry is offered.
        compose.onAllNodes(hasText("Retry analysis")).assertCountEquals(0)
        compose.tap("Practise again")
        compose.waitForText("is ready")
        // Leaving the preparation, or the call itself, ends the live session.
        val status = { VoiceSessionStore.snapshot.status }
        // While the preparation screen is open the live session must still be running.
        assertNotEquals(VoiceSessionStatus.COMPLETE, status())
        compose.tap("Back")
        // Ending the session finishes on other threads, so wait for the status instead of checking
        // it once.
        until { status() == VoiceSessionStatus.COMPLETE }
        compose.tap("Start rehearsal")
        compose.waitForText("is ready")
        compose.tap("Begin")
        compose.tap("Leave")
        compose.waitForText("Start rehearsal")
        until { status() == VoiceSessionStatus.COMPLETE }
    }

    @Test
    fun latestFeedbackCardOpensTheFetchedFeedbackAfterARelaunch() {
        rehearseUntilAnalysis()
        compose.waitForText("What landed", 40_000)
        // Rebuilds the activity as a relaunch would; the card must still lead to the feedback
        // afterwards.
        compose.activityRule.scenario.recreate()
        compose.tap("Latest feedback")
        compose.waitForText("What landed")
        compose.waitForText("Ask for a raise")
    }
}

class RehearsalFailureTest : RehearsalTestBase("--fail-feedback", "--custom-seconds", "8") {
    @Test
    fun failedFeedbackOffersARetryThatReachesFeedback() {
        rehearseUntilAnalysis()
        compose.waitForText("Your debrief could not be written.", 40_000)
        compose.tap("Retry analysis")
        compose.waitForText("What landed", 40_000)
        // A second of frame time lets the screen settle, so a leftover retry button would be
        // counted.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodes(hasText("Retry analysis")).assertCountEquals(0)
    }

    @Test
    fun startingAnExpiredPrivateScenarioGoesHomeWithTheNotice() {
        signIn()
        compose.tap("Browse all conversations")
        compose.tap("Create your own")
        compose.typeInto("What happened", "My teammate keeps taking credit for my work in our weekly review.")
        compose.tap("Create scenario")
        val start = compose.waitFor(hasText("Start rehearsal") and hasClickAction())
        // The stand-in lets it expire 8 s after creating it. The frame clock stands still meanwhile,
        // so the app's once-a-second expiry watch has not run yet when the user taps start.
        Thread.sleep(8_500)
        // Clicks the node found before the sleep, before any frame has let the expiry watch react.
        start.performClick()
        compose.waitForText("Your private scenario has expired. Create a new one to practise again.")
    }
}
