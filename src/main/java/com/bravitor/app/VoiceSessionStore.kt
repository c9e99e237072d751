/*
 * Holds the state of one voice rehearsal and publishes it to the UI as a Compose state snapshot.
 * Call begin first, because it resets the transcript turns, the active scenario and the shown cue
 * ids that every later callback reads. The connection, transcript and scene callbacks then each
 * replace the snapshot with an updated copy. User text and scene changes map to a trigger name,
 * and emitCue turns that trigger into the snapshot's active cue using the scenario's guidance
 * cues. transcript packages the collected turns for the scenario.
 */
package com.bravitor.app

import androidx.compose.runtime.mutableStateOf

object VoiceSessionStore {
    /**
     * Each update assigns a new copy rather than changing fields, so observers of snapshot see one
     * whole state per change.
     */
    private val _snapshot = mutableStateOf(VoiceSessionSnapshot())
    val snapshot: VoiceSessionSnapshot get() = _snapshot.value

    /**
     * Only begin clears these three fields; newAttempt keeps the turns and the cue history.
     */
    private val turns = mutableListOf<TranscriptTurn>()
    private var activeScenario: Scenario? = null
    private val shownCueIds = mutableSetOf<String>()

    /**
     * A blank userName becomes "there" in the launch, but the dynamic variables are built from the
     * raw userName.
     */
    fun begin(scenario: Scenario, counterpartProfile: CounterpartProfile, userName: String = "there"): VoiceSessionLaunch {
        val launch = VoiceSessionLaunch(
            scenario = scenario,
            counterpartProfile = counterpartProfile,
            userName = userName.ifBlank { "there" },
            rehearsalId = newRehearsalId(),
            dynamicVariables = scenario.toElevenLabsVariables(userName = userName, counterpartProfile = counterpartProfile),
        )
        // The returned launch carries the same rehearsal id in its field and in the "rehearsal_id"
        // variable.
        val attemptLaunch = launch.copy(
            dynamicVariables = launch.dynamicVariables + ("rehearsal_id" to launch.rehearsalId),
        )
        turns.clear()
        activeScenario = scenario
        shownCueIds.clear()
        _snapshot.value = VoiceSessionSnapshot(
            status = VoiceSessionStatus.CONNECTING,
            rehearsalId = attemptLaunch.rehearsalId,
            counterpartName = counterpartProfile.name,
            counterpartProfileId = counterpartProfile.id,
            emotion = scenario.emotion,
            phase = "Opening",
            hintIndex = 0,
            activeCue = null,
        )
        return attemptLaunch
    }

    /**
     * Only the id and the error change; status, turns, hintIndex and shown cues carry over from
     * the earlier attempt.
     */
    fun newAttempt(launch: VoiceSessionLaunch): VoiceSessionLaunch {
        val attemptId = newRehearsalId()
        val attemptLaunch = launch.copy(
            rehearsalId = attemptId,
            dynamicVariables = launch.dynamicVariables + ("rehearsal_id" to attemptId),
        )
        _snapshot.value = _snapshot.value.copy(
            rehearsalId = attemptId,
            errorMessage = null,
        )
        return attemptLaunch
    }

    fun onConnecting() {
        _snapshot.value = _snapshot.value.copy(status = VoiceSessionStatus.CONNECTING, errorMessage = null)
    }

    /**
     * A blank id is ignored, so the current rehearsal id stays.
     */
    fun onRehearsalId(rehearsalId: String) {
        if (rehearsalId.isNotBlank()) {
            _snapshot.value = _snapshot.value.copy(rehearsalId = rehearsalId)
        }
    }

    /**
     * A null id keeps any conversation id already stored.
     */
    fun onConnected(conversationId: String? = null) {
        _snapshot.value = _snapshot.value.copy(
            status = VoiceSessionStatus.LIVE,
            conversationId = conversationId ?: _snapshot.value.conversationId,
            errorMessage = null,
        )
    }

    fun onMode(mode: String) {
        _snapshot.value = _snapshot.value.copy(mode = mode)
    }

    fun onUserTranscript(text: String) {
        if (text.isBlank()) return
        turns += TranscriptTurn("You", text)
        _snapshot.value = _snapshot.value.copy(latestUserText = text)
        when {
            unsafeUserTextRegex.containsMatchIn(text) -> emitCue("safety")
            // Short answers of five words or fewer count as a stall too.
            text.trim().split(Regex("\\s+")).size <= 5 || userStallRegex.containsMatchIn(text) -> emitCue("user_stall")
        }
    }

    fun onAgentResponse(text: String, emotion: String? = null) {
        // Voice tags are stripped before the blank check, so a reply that holds only tags adds no
        // turn.
        val clean = text.withoutVoiceTags()
        if (clean.isBlank()) return
        // The speaker label uses the counterpart's name once one is known, and otherwise reads
        // "Agent · agent".
        turns += TranscriptTurn((_snapshot.value.counterpartName ?: "Agent") + " \u00b7 agent", clean, emotion ?: _snapshot.value.emotion)
        _snapshot.value = _snapshot.value.copy(
            latestAgentText = clean,
            emotion = emotion ?: _snapshot.value.emotion,
        )
    }

    fun onSceneState(
        emotion: String? = null,
        phase: String? = null,
        intensity: String? = null,
        delivery: String? = null,
        endReady: Boolean? = null,
    ) {
        val previous = _snapshot.value
        // A null or blank value keeps the previous one.
        val nextPhase = phase.orEmpty().ifBlank { previous.phase }
        val nextEmotion = emotion.orEmpty().ifBlank { previous.emotion }
        val nextIntensity = intensity.orEmpty().ifBlank { previous.intensity }
        val nextDelivery = delivery.orEmpty().ifBlank { previous.delivery }
        // This counts scene updates and is capped at 3, so it runs 0, 1, 2, 3, 3.
        val nextHintIndex = (previous.hintIndex + 1).coerceAtMost(3)
        _snapshot.value = _snapshot.value.copy(
            emotion = nextEmotion,
            phase = nextPhase,
            intensity = nextIntensity,
            delivery = nextDelivery,
            hintIndex = nextHintIndex,
        )
        val sceneCue = when {
            // Because this case is checked first, the first scene update after begin always gives
            // after_opening, even when the phase is already agreement.
            previous.hintIndex == 0 -> "after_opening"
            endReady == true || nextPhase.equals("agreement", ignoreCase = true) -> "agreement"
            nextPhase.equals("resistance", ignoreCase = true) ||
                nextPhase.equals("unresolved", ignoreCase = true) ||
                nextIntensity.equals("HIGH", ignoreCase = true) ||
                nextIntensity.equals("PEAK", ignoreCase = true) ||
                nextEmotion.equals("ANGRY", ignoreCase = true) -> "resistance"
            else -> null
        }
        if (sceneCue != null) emitCue(sceneCue)
    }

    fun onComplete() {
        _snapshot.value = _snapshot.value.copy(status = VoiceSessionStatus.COMPLETE)
    }

    fun onError(message: String) {
        _snapshot.value = _snapshot.value.copy(
            status = VoiceSessionStatus.ERROR,
            errorMessage = message.ifBlank { "The voice session could not be completed." },
        )
    }

    fun markEnding() {
        _snapshot.value = _snapshot.value.copy(status = VoiceSessionStatus.ENDING)
    }

    /**
     * toList copies the turns, so turns added later do not change the returned transcript.
     */
    fun transcript(scenario: Scenario): ConversationTranscript {
        return ConversationTranscript(
            scenarioId = scenario.id,
            counterpart = snapshot.counterpartName ?: scenario.counterpart,
            turns = turns.toList(),
        )
    }

    private fun emitCue(trigger: String) {
        // Before begin sets a scenario, no cue is emitted.
        val scenario = activeScenario ?: return
        // The first cue with a matching trigger wins. A once cue is skipped after it has been
        // shown, and other cues can repeat. With no match, the previous active cue stays.
        val cue = scenario.guidanceCues()
            .firstOrNull { it.trigger.equals(trigger, ignoreCase = true) && (!it.once || !shownCueIds.contains(it.id)) }
            ?: return
        shownCueIds += cue.id
        _snapshot.value = _snapshot.value.copy(activeCue = cue.message)
    }
}
