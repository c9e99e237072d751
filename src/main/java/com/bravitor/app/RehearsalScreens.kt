/*
 * Screens that carry one rehearsal from start to finish: the brief, a breathing screen while the
 * voice line is prepared, the live call, an analysing screen and the feedback page. The
 * preparation and live screens read VoiceSessionStore.snapshot for status, spoken text and cues.
 * The live screen calls LiveVoiceSession.end() before leaving or handing the transcript on.
 * Scenario text is passed through scenario.personalize with the counterpart or its name before
 * display, and all screens share one scrolling page, bordered cards, full-width actions and small
 * text helpers.
 */
package com.bravitor.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ScenarioBriefScreen(
    scenario: Scenario,
    counterpart: CounterpartProfile,
    onBack: () -> Unit,
    onStart: () -> Unit,
    onShuffleCounterpart: () -> Unit
) {
    RehearsalPage {
        TextButton(onClick = onBack) { Text("Back", color = SteadyColors.MutedInk) }
        Column(Modifier.revealOnEnter(0), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (scenario.eyebrow.isNotBlank()) Eyebrow(scenario.eyebrow)
            Text(scenario.title, style = MaterialTheme.typography.displaySmall, color = SteadyColors.Ink)
            if (scenario.summary.isNotBlank()) Body(scenario.summary)
            // Duration and difficulty are joined only when non-blank: "10 min" with a blank
            // difficulty shows just "10 min", and two blanks leave an empty eyebrow.
            Eyebrow(listOf(scenario.duration, scenario.difficulty).filter { it.isNotBlank() }.joinToString(" · "))
        }
        RehearsalCard(Modifier.revealOnEnter(1)) {
            // Every note runs through personalize with the counterpart passed in, so a new
            // counterpart after a shuffle changes these texts too.
            Note("The situation", scenario.personalize(scenario.context, counterpart))
            // The opening line is labelled with the counterpart's name and left out when the
            // scenario has none.
            if (scenario.openingLine.isNotBlank()) {
                Note("${counterpart.name} opens with", scenario.personalize(scenario.openingLine, counterpart))
            }
        }
        RehearsalCard(Modifier.revealOnEnter(2)) {
            Note("Your aim", scenario.personalize(scenario.practiceAim(), counterpart))
            Note("A way to start", scenario.personalize(scenario.userStarter(), counterpart))
            Note("Listen for", scenario.personalize(scenario.focusSignal(), counterpart))
        }
        RehearsalCard(Modifier.revealOnEnter(3)) {
            Eyebrow("Your counterpart")
            Text(counterpart.name, style = MaterialTheme.typography.titleLarge, color = SteadyColors.Ink)
            if (scenario.role.isNotBlank()) Eyebrow(scenario.role)
            Body(CounterpartProfiles.describe(counterpart))
            TextButton(onClick = onShuffleCounterpart) { Text("Another counterpart", color = SteadyColors.Accent) }
        }
        RehearsalAction("Start rehearsal", onStart, primary = true)
    }
}

@Composable
fun RehearsalPreparationScreen(
    scenario: Scenario,
    counterpart: CounterpartProfile,
    onBack: () -> Unit,
    onReady: () -> Unit
) {
    val snapshot = VoiceSessionStore.snapshot
    // One 12 s breathing cycle; the phase, scale and turn of the mark all follow the same clock.
    val cycleMillis = BreathPhase.entries.sumOf { it.durationMillis }
    // Runs linearly from 0 to the full cycle length and then restarts, so its value is
    // milliseconds into the current cycle.
    val clock = rememberInfiniteTransition(label = "breath").animateFloat(
        initialValue = 0f,
        targetValue = cycleMillis.toFloat(),
        animationSpec = infiniteRepeatable(tween(cycleMillis, easing = LinearEasing)),
        label = "breath-clock",
    )
    // derivedStateOf recomposes the label only when the phase changes, not on every animation
    // frame.
    val phase by remember { derivedStateOf { breathAt(clock.value).first } }
    RehearsalPage {
        TextButton(onClick = onBack) { Text("Back", color = SteadyColors.MutedInk) }
        Eyebrow(scenario.title)
        Text(
            "Before you speak with ${counterpart.name}",
            style = MaterialTheme.typography.displaySmall,
            color = SteadyColors.Ink
        )
        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            RotatingLogoMark(
                Modifier.size(180.dp).graphicsLayer {
                    val (current, progress) = breathAt(clock.value)
                    // Scale rises from 0.82 to 1 on inhale and falls back on exhale, so halfway
                    // through an inhale it is 0.91. Hold and pause keep it still at the top and
                    // bottom.
                    val scale = when (current) {
                        BreathPhase.INHALE -> 0.82f + 0.18f * progress
                        BreathPhase.HOLD -> 1f
                        BreathPhase.EXHALE -> 1f - 0.18f * progress
                        BreathPhase.PAUSE -> 0.82f
                    }
                    scaleX = scale
                    scaleY = scale
                    // Adds the turns of all earlier phases to the current phase's share, so the
                    // mark turns without jumping at each phase change.
                    val before = BreathPhase.entries.takeWhile { it != current }.sumOf { it.rotationDegrees.toDouble() }
                    rotationZ = before.toFloat() + current.rotationDegrees * progress
                }
            )
        }
        Text(
            phase.label,
            style = MaterialTheme.typography.titleLarge,
            color = SteadyColors.Ink,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        // IDLE, ENDING and COMPLETE all fall into the generic line. An ERROR with no message uses
        // the fallback text and is drawn in the error colour.
        val readiness = when (snapshot.status) {
            VoiceSessionStatus.CONNECTING -> "Connecting to ${counterpart.name}…"
            VoiceSessionStatus.LIVE -> "${counterpart.name} is ready"
            VoiceSessionStatus.ERROR -> snapshot.errorMessage ?: "The voice session could not be prepared."
            else -> "Getting the line ready…"
        }
        Text(
            readiness,
            style = MaterialTheme.typography.bodyMedium,
            color = if (snapshot.status == VoiceSessionStatus.ERROR) SteadyColors.Rust else SteadyColors.MutedInk,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        RehearsalCard {
            Eyebrow("Your counterpart")
            Text(counterpart.name, style = MaterialTheme.typography.titleLarge, color = SteadyColors.Ink)
            Body(CounterpartProfiles.describe(counterpart))
        }
        RehearsalAction("Begin", onReady, primary = true)
    }
}

@Composable
fun VoiceSessionScreen(
    scenario: Scenario,
    counterpart: CounterpartProfile,
    onFinished: (ConversationTranscript) -> Unit,
    onBack: () -> Unit
) {
    // The store keeps the snapshot in Compose state, so reading it here recomposes on every update.
    val snapshot = VoiceSessionStore.snapshot
    val live = snapshot.status == VoiceSessionStatus.LIVE
    // The session's counterpart name wins; the profile's name is used until the session reports
    // one.
    val name = snapshot.counterpartName ?: counterpart.name
    // Cue numbers are one-based and padded to two digits, so hintIndex 0 shows 01 and 11 shows 12.
    // An active coach cue replaces the scenario's scripted hint for that index.
    val cue = PracticeCue(
        number = (snapshot.hintIndex + 1).toString().padStart(2, '0'),
        title = if (snapshot.activeCue != null) "Coach cue" else "Try this",
        detail = scenario.personalize(snapshot.activeCue ?: scenario.liveHint(snapshot.hintIndex), name),
    )
    RehearsalPage {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Leaving ends the session before navigating back.
            TextButton(onClick = {
                LiveVoiceSession.end()
                onBack()
            }) { Text("Leave", color = SteadyColors.MutedInk) }
            Spacer(Modifier.weight(1f))
            Eyebrow(statusLabel(snapshot.status))
        }
        Text(name, style = MaterialTheme.typography.displaySmall, color = SteadyColors.Ink)
        Eyebrow(listOf(scenario.role, scenario.title).filter { it.isNotBlank() }.joinToString(" · "))
        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            VoiceHalo(live, Modifier.size(200.dp))
            LogoMark(Modifier.size(72.dp))
        }
        // The waveform moves only while the call is live and the session's mode is exactly
        // "speaking".
        VoiceWaveform(active = live && snapshot.mode == "speaking")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Eyebrow("Phase: ${snapshot.phase}")
            Eyebrow("Emotion: ${snapshot.emotion}")
        }
        // Each side's latest line gets a card only when it is non-blank, so neither card shows
        // before anyone has spoken.
        if (snapshot.latestAgentText.isNotBlank()) {
            RehearsalCard { Note(name, snapshot.latestAgentText) }
        }
        if (snapshot.latestUserText.isNotBlank()) {
            RehearsalCard { Note("You", snapshot.latestUserText) }
        }
        RehearsalCard {
            Eyebrow("${cue.number} · ${cue.title}")
            Body(cue.detail)
        }
        snapshot.errorMessage?.let { ErrorText(it) }
        // The call is ended before the transcript is read from the store and handed to onFinished.
        RehearsalAction("End call", {
            LiveVoiceSession.end()
            onFinished(VoiceSessionStore.transcript(scenario))
        }, primary = true)
    }
}

@Composable
fun AnalysisProcessingScreen(
    scenario: Scenario,
    error: String?,
    onPractiseAgain: () -> Unit,
    onHome: () -> Unit
) {
    RehearsalPage {
        Box(Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 12.dp), contentAlignment = Alignment.Center) {
            RotatingLogoMark(Modifier.size(140.dp))
        }
        Text(
            "Analysing your rehearsal…",
            style = MaterialTheme.typography.displaySmall,
            color = SteadyColors.Ink,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            scenario.title,
            style = MaterialTheme.typography.bodyMedium,
            color = SteadyColors.MutedInk,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { ErrorText(it) }
        // Practise again becomes the filled primary action only when analysis failed; otherwise
        // both buttons are plain.
        RehearsalAction("Practise again", onPractiseAgain, primary = error != null)
        RehearsalAction("Home", onHome)
    }
}

@Composable
fun FeedbackScreen(
    scenario: Scenario,
    transcript: ConversationTranscript?,
    feedback: FeedbackResult?,
    error: String?,
    onPractiseAgain: () -> Unit,
    onRetryAnalysis: (() -> Unit)?,
    onHome: () -> Unit
) {
    RehearsalPage {
        Eyebrow("Your feedback")
        Text(scenario.title, style = MaterialTheme.typography.displaySmall, color = SteadyColors.Ink)
        // Scores and notes need a full feedback result. With neither feedback nor an error the
        // page says it is not ready, and with an error only the error text shows.
        if (feedback != null) {
            Box(Modifier.fillMaxWidth().revealOnEnter(0), contentAlignment = Alignment.Center) {
                ScoreRing(feedback.overallScore / 100f, Modifier.size(150.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${feedback.overallScore}", style = MaterialTheme.typography.displayMedium, color = SteadyColors.Ink)
                    Eyebrow("Overall")
                }
            }
            Row(Modifier.fillMaxWidth().revealOnEnter(1), horizontalArrangement = Arrangement.SpaceBetween) {
                listOf(
                    "Clarity" to feedback.clarity,
                    "Composure" to feedback.composure,
                    "Curiosity" to feedback.curiosity,
                    "Commitment" to feedback.commitment,
                ).forEach { (label, score) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$score", style = MaterialTheme.typography.titleLarge, color = SteadyColors.Ink)
                        Eyebrow(label)
                    }
                }
            }
            RehearsalCard(Modifier.revealOnEnter(2)) {
                Note("What landed", feedback.whatLanded)
                Note("Try next", feedback.tryNext)
                Note("Line to keep", feedback.lineToKeep)
                Note("Personal feedback", feedback.personalFeedback)
            }
        } else if (error == null) {
            Body("Your feedback is not ready yet.")
        }
        error?.let { ErrorText(it) }
        // A null transcript gives an empty list, so the exchanges card is left out.
        val exchanges = transcript?.exchanges().orEmpty()
        if (exchanges.isNotEmpty()) {
            RehearsalCard(Modifier.revealOnEnter(3)) {
                Eyebrow("Your exchanges")
                exchanges.forEach { exchange ->
                    Note("You", exchange.userQuote)
                    if (exchange.reactionQuote.isNotBlank()) {
                        // The label falls back to Counterpart when the transcript's counterpart is
                        // missing or blank, and a non-blank emotion is appended after " · ".
                        val who = transcript?.counterpart.orEmpty().ifBlank { "Counterpart" }
                        val mood = exchange.reactionEmotion.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                        Note(who + mood, exchange.reactionQuote)
                    }
                }
            }
        }
        RehearsalAction("Practise again", onPractiseAgain, primary = true)
        // Retry is offered only when the caller passes a callback.
        onRetryAnalysis?.let { RehearsalAction("Retry analysis", it) }
        RehearsalAction("Home", onHome)
    }
}

// Each of the user's turns paired with the counterpart's reply straight after it, if any.
private fun ConversationTranscript.exchanges(): List<FeedbackExchange> =
    turns.mapIndexedNotNull { index, turn ->
        if (turn.speaker != "You") return@mapIndexedNotNull null
        // Only the very next turn counts, and only when someone other than "You" spoke it. Turns
        // You, counterpart, You, You give three exchanges: the first with a reply and the other
        // two without.
        val reaction = turns.getOrNull(index + 1)?.takeIf { it.speaker != "You" }
        FeedbackExchange(
            userQuote = turn.text,
            reactionQuote = reaction?.text.orEmpty(),
            reactionEmotion = reaction?.emotion.orEmpty()
        )
    }

// The breathing phase at a point of the cycle, with how far through that phase it is (0..1).
private fun breathAt(millis: Float): Pair<BreathPhase, Float> {
    // Walks the phases in declaration order and tracks where each one starts. A zero-length phase
    // can never match, since its end equals its start, so the division never sees zero. If the
    // first phase lasted 4000 ms and the second 2000 ms, 5000 ms would give the second phase at
    // 0.5.
    var start = 0f
    for (phase in BreathPhase.entries) {
        val end = start + phase.durationMillis
        if (millis < end) return phase to ((millis - start) / phase.durationMillis).coerceIn(0f, 1f)
        start = end
    }
    // Reached only at or past the end of the cycle, where it reports a finished PAUSE.
    return BreathPhase.PAUSE to 1f
}

/**
 * The when has no else branch, so a new VoiceSessionStatus will not compile until it gets a label.
 */
private fun statusLabel(status: VoiceSessionStatus): String = when (status) {
    VoiceSessionStatus.IDLE -> "Waiting"
    VoiceSessionStatus.CONNECTING -> "Connecting…"
    VoiceSessionStatus.LIVE -> "Live"
    VoiceSessionStatus.ENDING -> "Ending…"
    VoiceSessionStatus.COMPLETE -> "Call ended"
    VoiceSessionStatus.ERROR -> "Connection problem"
}

@Composable
private fun RehearsalPage(content: @Composable ColumnScope.() -> Unit) {
    // Each screen gets its own remembered scroll state and the same 16 dp spacing between items.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content
    )
}

@Composable
private fun RehearsalCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Unlike the main shell's Card, this card has only a border and no background fill.
    Column(
        modifier
            .fillMaxWidth()
            .border(SteadyCardBorder, RoundedCornerShape(20.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

@Composable
private fun RehearsalAction(label: String, onClick: () -> Unit, primary: Boolean = false) {
    val shape = RoundedCornerShape(26.dp)
    // Primary actions are filled with Accent and use Canvas text; others are transparent with Ink
    // text. The padding comes after pressClickable, so the full height of the button is pressable.
    Box(
        Modifier
            .fillMaxWidth()
            .background(if (primary) SteadyColors.Accent else Color.Transparent, shape)
            .border(SteadyCardBorder, shape)
            .pressClickable(shape, onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (primary) SteadyColors.Canvas else SteadyColors.Ink
        )
    }
}

@Composable
internal fun Eyebrow(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = SteadyColors.MutedInk)
}

@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = SteadyColors.MutedInk)
}

@Composable
private fun Note(label: String, text: String) {
    // The label sits above the text in the muted eyebrow style, while the text itself uses Ink.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Eyebrow(label)
        Text(text, style = MaterialTheme.typography.bodyLarge, color = SteadyColors.Ink)
    }
}

@Composable
private fun ErrorText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.Rust)
}
