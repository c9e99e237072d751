package com.bravitor.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement

/**
 * The night sky draws every frame, so Compose is never idle on its own: tests drive the frame clock
 * by hand and wait for what the screen should show.
 */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000): SemanticsNodeInteraction {
    // With auto-advance off, frame time moves only in this loop, so the endlessly animating sky
    // cannot keep the test waiting.
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMillis
    // Searches the merged tree, the tree taps and assertions use.
    while (onAllNodes(matcher, useUnmergedTree = false).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for ${matcher.description}" }
        // Each round gives Compose 100 ms of frame time and 20 ms of real time for background
        // work, such as network replies.
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
    // When several nodes match, the first one is used.
    return onAllNodes(matcher, useUnmergedTree = false)[0]
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000): SemanticsNodeInteraction =
    waitFor(hasText(text, substring = true), timeoutMillis)

/** The control whose text is [text], else the first that contains it, among those [within] keeps. */
fun ComposeTestRule.control(text: String, within: (SemanticsMatcher) -> SemanticsMatcher = { it }): SemanticsNodeInteraction {
    // A screen change fades for about 400 ms; tapping during it can hit the screen that is leaving.
    waitFor(within(hasText(text, substring = true) and hasClickAction()))
    // 500 ms is past the roughly 400 ms fade, so the leaving screen is gone before the match.
    mainClock.advanceTimeBy(500)
    val exact = within(hasText(text) and hasClickAction())
    // An exact text match wins, so a label that is only part of a longer one does not pick the
    // longer control.
    val matcher = if (onAllNodes(exact).fetchSemanticsNodes().isEmpty()) within(hasText(text, substring = true) and hasClickAction()) else exact
    return onAllNodes(matcher)[0]
}

// Clicks through the control's semantics, so one below the fold needs no scrolling.
fun ComposeTestRule.tap(text: String) {
    control(text).performSemanticsAction(SemanticsActions.OnClick)
    // Lets the click's recomposition start before the next step.
    mainClock.advanceTimeBy(100)
}

fun ComposeTestRule.typeInto(label: String, value: String, within: (SemanticsMatcher) -> SemanticsMatcher = { it }) {
    // Replaces the field's whole content, not just appending to it.
    waitFor(within(hasText(label, substring = true) and hasSetTextAction())).performTextReplacement(value)
    mainClock.advanceTimeBy(100)
}
