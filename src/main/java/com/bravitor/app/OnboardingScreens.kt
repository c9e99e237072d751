/*
 * Screens shown around the first run and the catalog: a picker to rehearse a scenario now or skip
 * ahead, a short ready screen, a centred loading row, and a form for describing a custom scenario.
 * Each one is stateless. Texts, flags and errors come in as parameters, and every choice or edit
 * goes straight back through a callback, so the caller decides which screen follows. The custom
 * form shows trimmed character counts against the CUSTOM_ limits and leaves enabling its button to
 * canGenerateCustomScenario.
 */
package com.bravitor.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingScreen(
    scenarios: List<Scenario>,
    onReady: () -> Unit,
    onScenario: (Scenario) -> Unit,
    onBrowseAll: () -> Unit,
) {
    // One shape for both the border and pressClickable, so the press feedback matches the drawn
    // outline.
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Choose a conversation to practise", style = MaterialTheme.typography.displaySmall)
        Text(
            "Pick one to rehearse now, or get started and come back to it later.",
            style = MaterialTheme.typography.bodyLarge,
            color = SteadyColors.MutedInk,
        )
        Spacer(Modifier.height(4.dp))
        // Rows reveal in list order from 0. pressClickable sits after the border and before the
        // padding, so the whole padded row reacts to a press.
        scenarios.forEachIndexed { index, scenario ->
            Row(
                Modifier.fillMaxWidth()
                    .revealOnEnter(index)
                    .border(SteadyCardBorder, shape)
                    .pressClickable(shape) { onScenario(scenario) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icons come from each scenario's own iconKind(), without the per-page assignment
                // the main shell's list uses.
                ScenarioIcon(scenario.iconKind(), Modifier.size(36.dp))
                Spacer(Modifier.size(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(scenario.title, style = MaterialTheme.typography.titleMedium)
                    // A blank summary is skipped, leaving just the title in the row.
                    if (scenario.summary.isNotBlank()) {
                        Text(scenario.summary, style = MaterialTheme.typography.bodySmall, color = SteadyColors.MutedInk)
                    }
                }
            }
        }
        OutlinedButton(onClick = onBrowseAll, modifier = Modifier.fillMaxWidth()) { Text("Browse all conversations") }
        Button(onClick = onReady, modifier = Modifier.fillMaxWidth()) { Text("Get started") }
    }
}

@Composable
fun GettingStartedReadyScreen(onContinue: () -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // Logo, heading and text reveal as 0, 1 and 2; the Continue button has no reveal and shows
        // at once.
        LogoMark(Modifier.size(56.dp).revealOnEnter(0))
        Text("You're ready", style = MaterialTheme.typography.displaySmall, modifier = Modifier.revealOnEnter(1))
        Text(
            "Choose a conversation whenever you're ready. Each rehearsal ends with feedback you can build on.",
            style = MaterialTheme.typography.bodyLarge,
            color = SteadyColors.MutedInk,
            modifier = Modifier.revealOnEnter(2),
        )
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
    }
}

@Composable
fun CatalogLoadingScreen() {
    // Holds only the spinner and label; nothing here reports progress or leaves the screen.
    Box(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.size(10.dp))
            Text("Loading…", style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk)
        }
    }
}

/**
 * App.kt checks canGenerateCustomScenario(title, details): the title carries the description
 * limits and the details the goal limit.
 */
@Composable
fun CustomScenarioScreen(
    description: String,
    goal: String,
    isGenerating: Boolean,
    error: String?,
    onDescriptionChange: (String) -> Unit,
    onGoalChange: (String) -> Unit,
    onBack: () -> Unit,
    onGenerate: () -> Unit,
) {
    // Both lengths ignore leading and trailing whitespace, so a description of "  hi  " counts as
    // 2 in the supporting text and in the error check.
    val descriptionLength = description.trim().length
    val goalLength = goal.trim().length
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Create your own scenario", style = MaterialTheme.typography.displaySmall)
        Text(
            "Describe the conversation you want to practise: who it's with, what happened, and what you want to change.",
            style = MaterialTheme.typography.bodyMedium,
            color = SteadyColors.MutedInk,
        )
        // Only going past CUSTOM_DESCRIPTION_MAX marks the field as an error; being under the
        // minimum is stated in the supporting text but not flagged.
        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            label = { Text("What happened") },
            supportingText = {
                Text("$descriptionLength / $CUSTOM_DESCRIPTION_MAX characters, at least $CUSTOM_DESCRIPTION_MIN")
            },
            isError = descriptionLength > CUSTOM_DESCRIPTION_MAX,
            modifier = Modifier.fillMaxWidth(),
        )
        // The goal has only a maximum and is labelled optional.
        OutlinedTextField(
            value = goal,
            onValueChange = onGoalChange,
            label = { Text("Your goal") },
            supportingText = { Text("$goalLength / $CUSTOM_GOAL_MAX characters, optional") },
            isError = goalLength > CUSTOM_GOAL_MAX,
            modifier = Modifier.fillMaxWidth(),
        )
        // canGenerateCustomScenario gets the raw, untrimmed strings. The button also stays off
        // while a generation is in flight, so a second request cannot start while one runs.
        Button(
            onClick = onGenerate,
            enabled = canGenerateCustomScenario(description, goal) && !isGenerating,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Create scenario")
        }
        if (isGenerating) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(10.dp))
                Text("Creating your scenario…", style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk)
            }
        }
        // The error sits below the progress row and shows whether or not generation is running.
        error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.Rust) }
    }
}
