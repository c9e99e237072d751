// Stand-in for an Android device: starts the backend stand-in, launches MainActivity under
// Robolectric as the launcher would, prints what the screen shows and takes a user's commands
// from standard input, one a line:
//   tap TEXT            taps the button, field or row whose text contains TEXT
//   type LABEL = VALUE  replaces the text of the field labelled LABEL
//   back                presses system back
//   wait SECONDS        lets time pass
//   allow | deny        answers the app's microphone permission request
// The screen is printed again after each command; at the end of input the app and backend stop.
package com.bravitor.device

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravitor.app.MainActivity
import com.bravitor.app.installManifestProviders
import com.bravitor.app.pressBack
import com.bravitor.app.tap
import com.bravitor.app.typeInto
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
    private val compose = createAndroidComposeRule<MainActivity>()
    private var answered: Any? = null

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = installManifestProviders()
    }).around(GoogleSignInStandIn()).around(compose)

    @Test
    fun session() {
        compose.mainClock.autoAdvance = false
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
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> compose.tap(rest)
            "type" -> compose.typeInto(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "back" -> compose.pressBack()
            "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1_000).toLong())
            "allow", "deny" -> answerPermission(word == "allow")
            else -> error("unknown command: $word")
        }
    }

    private fun answerPermission(granted: Boolean) {
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app has not asked for a permission")
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
        answered = request
    }

    // Lets real time pass for the network and the clock of the screen with it.
    private fun settle(millis: Long) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(30)
        }
    }

    private fun printScreen() {
        println("---- screen ----")
        printNode(compose.onRoot().fetchSemanticsNode())
        val asked = shadowOf(compose.activity).lastRequestedPermission
        if (asked != null && asked !== answered && Manifest.permission.RECORD_AUDIO in asked.requestedPermissions) {
            println("(the app asks to use the microphone: allow or deny)")
        }
        println("----------------")
    }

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
                config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null -> "button"
                else -> null
            }
            val disabled = if (config.getOrNull(SemanticsProperties.Disabled) != null) " (disabled)" else ""
            println(listOfNotNull(kind, label).joinToString(": ") + disabled)
        }
        node.children.forEach(::printNode)
    }
}
