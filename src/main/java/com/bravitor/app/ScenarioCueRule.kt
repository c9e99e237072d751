/*
 * Links an id and trigger to a message; keywords default to empty and once defaults to true.
 */
package com.bravitor.app

data class ScenarioCueRule(
    val id: String,
    val trigger: String,
    val message: String,
    val keywords: List<String> = emptyList(),
    val once: Boolean = true
)
