// Stand-in for the unserved voice SDK: only the members this app uses.
package io.elevenlabs

import android.content.Context

object ConversationClient {
    /** Returns at once; the scripted session answers through the config's callbacks. */
    suspend fun startSession(config: ConversationConfig, context: Context): ConversationSession =
        ConversationSession(config).also { it.start() }
}
