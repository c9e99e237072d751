/*
 * Keeps voice settings in the private SharedPreferences file "steady_voice": tone, display name
 * and data-sharing consent. It uses an application context captured by initialize. Until a Context
 * arrives, loads return null or false and saves silently do nothing. It can also open the app's
 * system details settings screen.
 */
package com.bravitor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object VoicePreferenceStorage {
    private var context: Context? = null

    fun initialize(host: Any?) {
        // A null or non-Context host keeps the earlier context. Storing applicationContext avoids
        // holding an Activity.
        context = (host as? Context)?.applicationContext ?: context
    }

    fun loadTone(): String? =
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.getString("tone_v2", null)

    fun saveTone(value: String) {
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("tone_v2", value)
            ?.apply()
    }

    fun loadDisplayName(): String? =
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.getString("display_name", null)

    fun saveDisplayName(value: String) {
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("display_name", value)
            ?.apply()
    }

    fun loadDataSharingConsent(): Boolean =
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.getBoolean("data_sharing_consent", false) == true

    fun saveDataSharingConsent(value: Boolean) {
        context
            ?.getSharedPreferences("steady_voice", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("data_sharing_consent", value)
            ?.apply()
    }

    fun openSystemSettings() {
        val appContext = context ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", appContext.packageName, null)
            // Starting from an application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Failures such as no matching settings activity are swallowed.
        runCatching { appContext.startActivity(intent) }
    }
}
