package com.bravitor.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate so the window insets setup applies before
        // any content is laid out.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The catalog transport and sign-in client are installed before attach, so the bridge has
        // them when the session starts.
        installNativeConversationCatalogTransport()
        NativeVoiceSessionBridge.attachGoogleSignIn("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
        // The backendBaseUrl system property points a local run or a test at another backend.
        NativeVoiceSessionBridge.attach(this, System.getProperty("backendBaseUrl", "https://voice-backend.example"))
        setContent {
            App()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code the voice session asked for the microphone with is handled here; other
        // codes are ignored.
        if (requestCode == microphoneRequestCode) {
            // An empty grantResults, as on a cancelled dialog, is reported as denied.
            NativeVoiceSessionBridge.permissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded; the bridge decides which request codes it handles.
        NativeVoiceSessionBridge.activityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Detach runs before super.onDestroy so the bridge drops this activity while it is still
        // valid.
        NativeVoiceSessionBridge.detach(this)
        super.onDestroy()
    }
}
