package io.elevenlabs

/**
 * Configuration overrides for the conversation agent.
 *
 * @property prompt Custom prompt overrides for the agent.
 * @property firstMessage Override the first message the agent speaks.
 * @property language Override the language the agent communicates in.
 *
 * @see PromptOverrides
 */

data class AgentOverrides(
    val prompt: PromptOverrides? = null,
    val firstMessage: String? = null,
    val language: Language? = null
)
