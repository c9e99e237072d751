package com.bravitor.app

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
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
        // Each test is a new launch: no session of an earlier test stays in memory to be refused here.
        AuthSessionStore.clear()
        SessionInvalidationEvents.consume()
        val started = ProcessBuilder(listOf("python3", "stubs/backend/server.py", "--port", "0") + arguments)
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        process = started
        url = started.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
        System.setProperty("backendBaseUrl", url)
        installManifestProviders()
    }

    override fun after() {
        process?.destroy()
        process?.waitFor()
    }
}

/**
 * Creates the content providers that the manifest declares, as a device does when the app starts;
 * Robolectric leaves that to the test.
 */
fun installManifestProviders() {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    // providers is null when the manifest declares none.
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}
