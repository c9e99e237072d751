/*
 * Converts backend JSON text into app models and builds JSON request bodies. Each parse function
 * reads the text with BackendJsonReader and gives up with null unless the root is an object and
 * every required field is present and non-blank. Optional fields fall back to fixed defaults. The
 * private lookup helpers treat a value of the wrong JSON type exactly like a missing key,
 * returning an empty string, null or an empty list. On the write side, encodeJsonObject and
 * toJsonValue recurse through maps and iterables, and jsonString escapes every string.
 */
package com.bravitor.app

/**
 * mapOf keeps insertion order, so the body always serialises as
 * {"identity_token":...,"authorization_code":...} with no whitespace.
 */
fun providerReauthDeleteBody(identityToken: String, authorizationCode: String): String =
    encodeJsonObject(
        mapOf(
            "identity_token" to identityToken,
            "authorization_code" to authorizationCode,
        ),
    )

/**
 * Returns null unless user_id, session_token and expires_at are all non-blank strings. is_new_user
 * is optional and becomes false when it is absent or not a boolean.
 */
fun parseServerSessionResponse(json: String): ServerSessionResponse? {
    // A root that parses as an array, string or other non-object value yields null, the same as a
    // failed object cast.
    val value = (BackendJsonReader(json).read() as? BackendJsonValue.ObjectValue) ?: return null
    val userId = serverSessionString(value, "user_id")
    val sessionToken = serverSessionString(value, "session_token")
    val expiresAt = serverSessionString(value, "expires_at")
    if (userId.isBlank() || sessionToken.isBlank() || expiresAt.isBlank()) return null
    val isNewUser = (value.values["is_new_user"] as? BackendJsonValue.BooleanValue)?.value ?: false
    return ServerSessionResponse(
        userId = userId,
        sessionToken = sessionToken,
        expiresAt = expiresAt,
        isNewUser = isNewUser,
    )
}

/**
 * A missing or non-string value becomes "", so the blank check in the caller rejects it.
 */
private fun serverSessionString(value: BackendJsonValue.ObjectValue, key: String): String =
    (value.values[key] as? BackendJsonValue.StringValue)?.value ?: ""

/**
 * apple_sign_in and anonymous_sign_in are required booleans, while google_sign_in defaults to
 * false. For example, {"auth_methods":{"apple_sign_in":true,"anonymous_sign_in":false}} parses
 * with googleSignIn = false.
 */
fun parseAuthMethods(json: String): AuthMethods? {
    val value = (BackendJsonReader(json).read() as? BackendJsonValue.ObjectValue) ?: return null
    val methods = value.values["auth_methods"] as? BackendJsonValue.ObjectValue ?: return null
    val appleSignIn = (methods.values["apple_sign_in"] as? BackendJsonValue.BooleanValue)?.value ?: return null
    val googleSignIn = (methods.values["google_sign_in"] as? BackendJsonValue.BooleanValue)?.value ?: false
    // The JSON key anonymous_sign_in is stored in the model field anonymousSession.
    val anonymousSignIn = (methods.values["anonymous_sign_in"] as? BackendJsonValue.BooleanValue)?.value ?: return null
    return AuthMethods(
        appleSignIn = appleSignIn,
        googleSignIn = googleSignIn,
        anonymousSession = anonymousSignIn,
    )
}

/**
 * The growth, profile and home objects are required. Everything else is optional: arrays default
 * to empty, blank ids become null and a missing expires_at_millis becomes 0L.
 */
fun parseUserProjectionResponse(json: String): UserProjection? {
    val value = (BackendJsonReader(json).read() as? BackendJsonValue.ObjectValue) ?: return null
    val growth = value.values["growth"] as? BackendJsonValue.ObjectValue ?: return null
    val profile = value.values["profile"] as? BackendJsonValue.ObjectValue ?: return null
    val home = value.values["home"] as? BackendJsonValue.ObjectValue ?: return null
    // latest_rehearsal may be absent, in which case the three latest* fields are null rather than
    // empty strings.
    val latestRehearsal = home.values["latest_rehearsal"] as? BackendJsonValue.ObjectValue
    return UserProjection(
        growth = growth.toGrowthSnapshot(),
        profile = profile.toProjectionProfile(),
        signals = value.objectArray("signals").mapNotNull { it.toMemorySignal() },
        edges = value.objectArray("edges").mapNotNull { it.toMemoryEdge() },
        completedScenarioIds = value.stringArray("completed_scenario_ids").toSet(),
        todayPracticeId = home.string("today_practice_id").takeIf { it.isNotBlank() },
        todayPracticeReason = home.string("today_practice_reason"),
        practiceNextIds = home.stringArray("practice_next_ids"),
        latestScenarioId = latestRehearsal?.string("scenario_id")?.takeIf { it.isNotBlank() },
        latestRehearsalId = latestRehearsal?.string("rehearsal_id")?.takeIf { it.isNotBlank() },
        latestTakeaway = latestRehearsal?.string("takeaway")?.takeIf { it.isNotBlank() },
        expiresAtMillis = (value.values["expires_at_millis"] as? BackendJsonValue.NumberValue)?.value?.toLong() ?: 0L,
    )
}

/**
 * All three ids must be non-blank strings, otherwise the whole response is rejected.
 */
fun parseVoiceTokenResponse(json: String): VoiceTokenResponse? {
    val value = (BackendJsonReader(json).read() as? BackendJsonValue.ObjectValue) ?: return null
    val rehearsalId = value.voiceTokenString("rehearsal_id")
    val conversationToken = value.voiceTokenString("conversation_token")
    val conversationId = value.voiceTokenString("conversation_id")
    if (rehearsalId.isBlank() || conversationToken.isBlank() || conversationId.isBlank()) return null

    return VoiceTokenResponse(
        rehearsalId = rehearsalId,
        conversationToken = conversationToken,
        conversationId = conversationId,
    )
}

private fun BackendJsonValue.ObjectValue.voiceTokenString(key: String): String =
    (values[key] as? BackendJsonValue.StringValue)?.value ?: ""

fun parseRehearsalStatus(json: String): RehearsalStatus? {
    val value = (BackendJsonReader(json).read() as? BackendJsonValue.ObjectValue) ?: return null
    val rehearsalId = value.rehearsalStatusString("rehearsal_id")
    if (rehearsalId.isBlank()) return null

    // The status is matched case-insensitively, and anything unrecognised or missing counts as
    // still processing. For example, "READY" gives READY, while "queued" or no status gives
    // PROCESSING.
    val status = when (value.rehearsalStatusString("status").lowercase()) {
        "ready" -> RehearsalStatusState.READY
        "failed" -> RehearsalStatusState.FAILED
        else -> RehearsalStatusState.PROCESSING
    }
    // Feedback is null both when the key is absent and when the object lacks any score or text
    // field.
    val feedback = (value.values["feedback"] as? BackendJsonValue.ObjectValue)?.toFeedbackResult()
    return RehearsalStatus(
        rehearsalId = rehearsalId,
        state = status,
        feedback = feedback,
        errorCode = value.rehearsalStatusString("error_code").takeIf { it.isNotBlank() },
        errorMessage = value.rehearsalStatusString("error_message").takeIf { it.isNotBlank() },
        transcriptAvailable = (value.values["transcript_available"] as? BackendJsonValue.BooleanValue)?.value ?: false,
    )
}

private fun BackendJsonValue.ObjectValue.rehearsalStatusString(key: String): String =
    (values[key] as? BackendJsonValue.StringValue)?.value ?: ""

/**
 * Double.toInt truncates toward zero, so a score of 87.9 becomes 87.
 */
private fun BackendJsonValue.ObjectValue.feedbackInteger(key: String): Int? =
    (values[key] as? BackendJsonValue.NumberValue)?.value?.toInt()

private fun BackendJsonValue.ObjectValue.feedbackString(key: String): String =
    (values[key] as? BackendJsonValue.StringValue)?.value ?: ""

// Null as soon as any score is missing or any text field is blank.
private fun BackendJsonValue.ObjectValue.toFeedbackResult(): FeedbackResult? {
    // The return inside the inline map lambda is non-local and exits toFeedbackResult entirely.
    // This key order fixes the indices read below.
    val scores = listOf("overall_score", "clarity", "composure", "curiosity", "commitment").map { key ->
        feedbackInteger(key) ?: return null
    }
    // ifBlank runs its lambda inline, so one blank field returns null from the whole function.
    val details = listOf("what_landed", "try_next", "line_to_keep", "personal_feedback").map { key ->
        feedbackString(key).ifBlank { return null }
    }

    // These indices must follow the order of the two key lists above. Reordering a list without
    // updating these lines would silently swap fields.
    return FeedbackResult(
        overallScore = scores[0],
        clarity = scores[1],
        composure = scores[2],
        curiosity = scores[3],
        commitment = scores[4],
        whatLanded = details[0],
        tryNext = details[1],
        lineToKeep = details[2],
        personalFeedback = details[3],
    )
}

/**
 * Entries are written in the map's iteration order, with no spaces. For example, mapOf("a" to 1,
 * "b" to null) gives {"a":1,"b":null}.
 */
fun encodeJsonObject(values: Map<String, Any?>): String =
    values.entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
        jsonString(key) + ":" + value.toJsonValue()
    }

/**
 * Nested map keys are stringified with toString. Any unrecognised type, such as an enum, is
 * written as a quoted toString. Lists recurse element by element, so listOf(1, "x") gives [1,"x"].
 */
private fun Any?.toJsonValue(): String = when (this) {
    null -> "null"
    is String -> jsonString(this)
    is Number, is Boolean -> toString()
    is Map<*, *> -> encodeJsonObject(entries.associate { it.key.toString() to it.value })
    is Iterable<*> -> joinToString(prefix = "[", postfix = "]") { it.toJsonValue() }
    else -> jsonString(toString())
}

/**
 * Escapes the backslash, the quote and the named control characters. Characters at or above 0x20,
 * including non-ASCII, are written unchanged.
 */
private fun jsonString(value: String): String = buildString {
    append('"')
    for (char in value) {
        when (char) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> {
                if (char.code < 0x20) {
                    append("\\u")
                    append(char.code.toString(16).padStart(4, '0'))
                } else {
                    append(char)
                }
            }
        }
    }
    append('"')
}

/**
 * Non-string elements are dropped silently, and a missing or non-array key gives an empty list.
 */
private fun BackendJsonValue.ObjectValue.stringArray(name: String): List<String> =
    (values[name] as? BackendJsonValue.ArrayValue)?.values
        .orEmpty()
        .mapNotNull { (it as? BackendJsonValue.StringValue)?.value }

/**
 * Elements that are not objects are skipped, so each mapper only ever sees objects.
 */
private fun BackendJsonValue.ObjectValue.objectArray(name: String): List<BackendJsonValue.ObjectValue> =
    (values[name] as? BackendJsonValue.ArrayValue)?.values
        .orEmpty()
        .mapNotNull { it as? BackendJsonValue.ObjectValue }

private fun BackendJsonValue.ObjectValue.string(name: String): String =
    (values[name] as? BackendJsonValue.StringValue)?.value.orEmpty()

private fun BackendJsonValue.ObjectValue.number(name: String): Double? =
    (values[name] as? BackendJsonValue.NumberValue)?.value

/**
 * Missing counts default to 0, are truncated to Int and are clamped. steady_score is kept in
 * 0..100, so 130 becomes 100 and -2 becomes 0. Blank text fields get fixed placeholder copy.
 */
private fun BackendJsonValue.ObjectValue.toGrowthSnapshot(): GrowthSnapshot =
    GrowthSnapshot(
        dayStreak = (number("day_streak") ?: 0.0).toInt().coerceAtLeast(0),
        steadyScore = (number("steady_score") ?: 0.0).toInt().coerceIn(0, 100),
        rehearsals = (number("rehearsals") ?: 0.0).toInt().coerceAtLeast(0),
        minutesPractised = (number("minutes_practised") ?: 0.0).toInt().coerceAtLeast(0),
        subtitle = string("subtitle").ifBlank { "No feedback yet" },
        patterns = (values["patterns"] as? BackendJsonValue.ArrayValue)?.values
            .orEmpty()
            .mapNotNull {
                // return@mapNotNull null drops this element only. Non-object entries and patterns
                // lacking a title or detail are left out of the list.
                val value = it as? BackendJsonValue.ObjectValue ?: return@mapNotNull null
                val title = value.string("title")
                val detail = value.string("detail")
                if (title.isBlank() || detail.isBlank()) return@mapNotNull null
                GrowthPattern(
                    title = title,
                    detail = detail,
                    observations = (value.number("observations") ?: 0.0).toInt().coerceAtLeast(0),
                    category = memoryCategoryForLabel(value.string("category")),
                )
            },
        latestFeedbackNote = string("latest_feedback_note").ifBlank {
            "Complete a rehearsal to receive your first feedback note."
        },
    )

/**
 * Each blank or missing text falls back to placeholder copy. Notes are kept only when both title
 * and detail are non-blank.
 */
private fun BackendJsonValue.ObjectValue.toProjectionProfile(): ProjectionProfile =
    ProjectionProfile(
        style = string("style").ifBlank { "Your style is still forming" },
        description = string("description").ifBlank { "Your profile grows from the conversations you practise." },
        rhythm = string("rhythm").ifBlank { "Your conversation rhythm will appear here after your first rehearsal." },
        notes = (values["notes"] as? BackendJsonValue.ArrayValue)?.values.orEmpty().mapNotNull {
            val value = it as? BackendJsonValue.ObjectValue ?: return@mapNotNull null
            val title = value.string("title")
            val detail = value.string("detail")
            if (title.isBlank() || detail.isBlank()) return@mapNotNull null
            ProjectionNote(title, detail, memoryCategoryForLabel(value.string("category")))
        },
        nextPracticeTitle = string("next_practice_title").ifBlank { "Start with one real moment" },
        nextPracticeBody = string("next_practice_body").ifBlank {
            "Choose a conversation and see what becomes clearer."
        },
    )

/**
 * An edge needs two non-blank ends that differ, so a self-loop such as from "a" to "a" is
 * discarded. The label may be empty.
 */
private fun BackendJsonValue.ObjectValue.toMemoryEdge(): MemoryEdge? {
    val source = string("from")
    val destination = string("to")
    if (source.isBlank() || destination.isBlank() || source == destination) return null
    return MemoryEdge(source, destination, string("label"))
}

/**
 * id, title and detail are required. A blank label falls back to the lowercased title, so "Calm
 * Opener" gives "calm opener". Observations default to 1 and are raised to at least 1, so a value
 * of 0 becomes 1.
 */
private fun BackendJsonValue.ObjectValue.toMemorySignal(): MemorySignal? {
    val id = string("id")
    val label = string("label")
    val title = string("title")
    val detail = string("detail")
    if (id.isBlank() || title.isBlank() || detail.isBlank()) return null
    return MemorySignal(
        id = id,
        label = label.ifBlank { title.lowercase() },
        title = title,
        detail = detail,
        category = memoryCategoryForLabel(string("category")),
        observations = (number("observations") ?: 1.0).toInt().coerceAtLeast(1),
    )
}
