// Stand-in for an Android device: starts the backend stand-in, launches MainActivity under
// Robolectric as the launcher would, prints what the screen shows (every window, a dialog after
// the screen under it) and takes a user's commands from standard input, one a line:
//   tap TEXT            taps the button, field or row whose text contains TEXT, or runs the
//                       accessibility action so labelled; a disabled control ignores the tap
//   type LABEL = VALUE  replaces the text of the field labelled LABEL
//   back                presses system back
//   wait SECONDS        lets time pass for the whole app
//   allow | deny        answers the app's microphone permission request
//   say TEXT            speaks TEXT into the live call
//   relaunch            closes the app and opens it again from the launcher
// A dialog on top takes the taps and typing. The screen is printed again after each command; at
// the end of input the app and backend stop.
package com.bravitor.device

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravitor.app.MainActivity
import com.bravitor.app.installManifestProviders
import com.bravitor.app.control
import com.bravitor.app.typeInto
import io.elevenlabs.ConversationSession
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import signin.GoogleSignInStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object DeviceMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = ProcessBuilder(listOf("python3", "stubs/backend/server.py", "--port", "0") + args)
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val url = backend.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
        System.setProperty("backendBaseUrl", url)
        println("backend stand-in at $url")
        val result = try {
            JUnitCore().run(DeviceSession::class.java)
        } finally {
            backend.destroy()
        }
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

// A phone-sized screen, so that long pages fit.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceSession {
    private val compose = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>
    private var answered: Any? = null

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = installManifestProviders()
    }).around(GoogleSignInStandIn()).around(compose)

    @Test
    fun session() {
        compose.mainClock.autoAdvance = false
        app = ActivityScenario.launch(MainActivity::class.java)
        settle(2_000)
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            runCatching { command(line) }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
            settle(1_500)
            printScreen()
        }
        app.close()
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> tap(rest)
            "type" -> compose.typeInto(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim(), ::onTop)
            "back" -> app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1_000).toLong())
            "allow", "deny" -> answerPermission(word == "allow")
            "say" -> (ConversationSession.live ?: error("no call is on")).hear(rest)
            "relaunch" -> {
                app.close()
                app = ActivityScenario.launch(MainActivity::class.java)
            }
            else -> error("unknown command: $word")
        }
    }

    // What a finger reaches: the dialog when one is open, else the screen.
    private fun onTop(matcher: SemanticsMatcher): SemanticsMatcher =
        if (compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) matcher else matcher and hasAnyAncestor(isDialog())

    // An accessibility action by its label first, else the control that the tests' tap finds.
    private fun tap(text: String) {
        val actions = compose.onAllNodes(onTop(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsActions.CustomActions] }
        val action = actions.firstOrNull { it.label == text } ?: actions.firstOrNull { text in it.label }
        if (action != null) {
            action.action()
            return
        }
        val control = compose.control(text, ::onTop)
        if (SemanticsProperties.Disabled in control.fetchSemanticsNode().config) error("disabled: $text")
        control.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun answerPermission(granted: Boolean) = app.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app has not asked for a permission")
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        answered = request
    }

    // Lets time pass as on a phone: the screen's frame clock, the main thread's clock (timers and
    // what other threads post to it) and real time for the network, in steps of 100 ms.
    private fun settle(millis: Long) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun printScreen() {
        println("---- screen ----")
        val dialogs = compose.onAllNodes(isDialog()).fetchSemanticsNodes()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().sortedBy { window -> dialogs.any { it.isBelow(window) } }
            .forEachIndexed { index, window ->
                if (index > 0) println("---- dialog ----")
                printNode(window)
            }
        app.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            if (asked != null && asked !== answered && Manifest.permission.RECORD_AUDIO in asked.requestedPermissions) {
                println("(the app asks to use the microphone: allow or deny)")
            }
        }
        println("----------------")
    }

    private fun SemanticsNode.isBelow(root: SemanticsNode): Boolean = this.id == root.id || parent?.isBelow(root) == true

    private fun printNode(node: SemanticsNode) {
        val config = node.config
        val text = (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).joinToString(" ")
        val label = text.ifBlank { config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ") }
        if (label.isNotBlank()) {
            val kind = when {
                config.getOrNull(SemanticsProperties.EditableText) != null -> "field"
                config.getOrNull(SemanticsProperties.ToggleableState) != null ->
                    if (config[SemanticsProperties.ToggleableState] == ToggleableState.On) "[x]" else "[ ]"
                config.getOrNull(SemanticsActions.OnClick) != null -> "button"
                else -> null
            }
            val disabled = if (config.getOrNull(SemanticsProperties.Disabled) != null) " (disabled)" else ""
            val selected = if (config.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else ""
            println(listOfNotNull(kind, label).joinToString(": ") + disabled + selected)
        }
        config.getOrNull(SemanticsActions.CustomActions).orEmpty().forEach { println("action: ${it.label}") }
        node.children.forEach(::printNode)
    }
}
