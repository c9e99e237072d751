/*
 * Holds fixed settings for model requests: model name, endpoint base, expected reply shape and
 * token cap.
 */
package com.bravitor.app

object GlmConfig {
    const val model: String = "glm-5.3-flash"
    const val baseUrl: String = "https://api.z.ai/api/paas/v4"
    /**
     * Names in snake_case the same nine fields that FeedbackResult holds.
     */
    const val responseFormat: String = "structured feedback JSON: overall_score, clarity, composure, curiosity, commitment, what_landed, try_next, line_to_keep, personal_feedback"
    const val maxTokens: Int = 700
}
