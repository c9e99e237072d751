package com.bravitor.app

import org.junit.rules.ExternalResource
import java.io.File

/**
 * Starts the backend stand-in from stubs/ on a free local port and points the app at it through the
 * backendBaseUrl setting that MainActivity reads.
 */
class BackendRule(private vararg val arguments: String) : ExternalResource() {
    private var process: Process? = null
    lateinit var url: String
        private set

    override fun before() {
        val started = ProcessBuilder(listOf("python3", "stubs/backend/server.py", "--port", "0") + arguments)
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        process = started
        url = started.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
        System.setProperty("backendBaseUrl", url)
    }

    override fun after() {
        process?.destroy()
        process?.waitFor()
    }
}
