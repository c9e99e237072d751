/*
 * Exercises the shared VoiceSessionStore object: each test starts a session from one scenario with
 * six cue rules, feeds it user transcripts, agent responses or scene-state updates, and reads the
 * active cue, the scene fields or the built transcript back from the store. Because the store is a
 * single shared object, begin() runs before every test, and calling it again resets one-shot cues,
 * as the first test checks.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The live call's cue, transcript and personalizing rules; plain JVM. */
@RunWith(AndroidJUnit4::class) // needs no Android; see RehearsalTestBase for why it runs in the sandbox
class VoiceSessionStoreTest {
    /**
     * The rule order matters: "stall-once" comes before "stall", so the first stall gets "first
     * stall" and later ones fall through to the repeatable rule. Rules without once = false fire a
     * single time per session.
     */
    private val scenario = Scenario(
        "s", "", "Title", "", "Context", "Rowan", "Engineering lead", "", "", "", "GUARDED", Color.Unspecified,
        cueRules = listOf(
            ScenarioCueRule("stall-once", "user_stall", "first stall"),
            ScenarioCueRule("stall", "user_stall", "any stall", once = false),
            ScenarioCueRule("safety", "safety", "stay safe"),
            ScenarioCueRule("opening", "after_opening", "opening"),
            ScenarioCueRule("agreement", "agreement", "agreed", once = false),
            ScenarioCueRule("resistance", "resistance", "pushback", once = false),
        ),
    )
    private val store = VoiceSessionStore
    /**
     * A getter, so each read sees the store's current snapshot rather than a value fixed when the
     * test class was built.
     */
    private val cue get() = store.snapshot.activeCue

    @Before
    fun begin() {
        store.begin(scenario, CounterpartProfiles.all.first())
    }

    // The store's state is Compose state: let Compose's snapshot dispatch run before the sandbox resets.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aOnceCueGivesWayToTheNextUntilANewSessionBegins() {
        store.onUserTranscript("Not sure.")
        assertEquals("first stall", cue)
        store.onUserTranscript("Whatever.")
        assertEquals("any stall", cue)
        // Starting a new session re-arms the one-shot stall rule, so the third stall gets "first
        // stall" again.
        begin()
        store.onUserTranscript("Maybe.")
        assertEquals("first stall", cue)
    }

    @Test
    fun unsafeWordsOutrankAStallAndAClearAnswerGivesNoCue() {
        // A clear, specific answer matches no rule and leaves the cue null.
        store.onUserTranscript("I led the payments migration and I would like a raise of eight percent")
        assertEquals(null, cue)
        store.onUserTranscript("Shut up")
        assertEquals("stay safe", cue)
        // The one-shot stall rule has not fired yet in this session, so this stall still gets
        // "first stall".
        store.onUserTranscript("I don't know what you want me to bring to the next review")
        assertEquals("first stall", cue)
    }

    @Test
    fun sceneUpdatesCueTheOpeningFirstThenAgreementBeforeResistance() {
        // The first scene update cues the opening rule even though its phase is "agreement".
        store.onSceneState(phase = "agreement")
        assertEquals("opening", cue)
        store.onSceneState(phase = "resistance", emotion = "ANGRY")
        assertEquals("pushback", cue)
        store.onSceneState(intensity = "HIGH", endReady = true)
        assertEquals("agreed", cue)
        // A blank phase is ignored, and fields left out of an update keep their last values.
        store.onSceneState(phase = " ")
        assertEquals(listOf("resistance", "ANGRY", "HIGH", 3), store.snapshot.run { listOf(phase, emotion, intensity, hintIndex) })
    }

    @Test
    fun theTranscriptKeepsSpokenTurnsInOrderWithoutVoiceTags() {
        // Blank user speech adds no turn, "[sighs]" is stripped and a tag-only reply adds nothing.
        // The agent is named Maya rather than the scenario's Rowan, so the name comes from the
        // profile passed to begin.
        store.onConnected("conv_1")
        store.onAgentResponse("[sighs] Go on.")
        store.onUserTranscript("  ")
        store.onUserTranscript("I want a raise of eight percent this year.")
        store.onAgentResponse("[laughs]")
        assertEquals(
            ConversationTranscript(
                "s", "Maya",
                listOf(TranscriptTurn("Maya · agent", "Go on.", "GUARDED"), TranscriptTurn("You", "I want a raise of eight percent this year.")),
            ),
            store.transcript(scenario),
        )
    }

    @Test
    fun personalizingSwapsTheCounterpartAsAWholeWordOnly() {
        val custom = scenario.copy(counterpart = "Your lead")
        // "Your lead" matches "your lead" regardless of case, while "leadership" stays untouched.
        assertEquals("Ask Maya about your leadership offsite.", custom.personalize("Ask your lead about your leadership offsite.", "Maya"))
    }
}
