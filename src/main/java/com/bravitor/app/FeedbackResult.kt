/*
 * Holds the scored feedback for a rehearsal: an overall score, four sub-scores and four text
 * notes.
 */
package com.bravitor.app

data class FeedbackResult(
    val overallScore: Int,
    val clarity: Int,
    val composure: Int,
    val curiosity: Int,
    val commitment: Int,
    val whatLanded: String,
    val tryNext: String,
    val lineToKeep: String,
    val personalFeedback: String,
)
