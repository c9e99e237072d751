/*
 * Immutable value bundling a projection style summary, its notes and next-practice text.
 */
package com.bravitor.app

data class ProjectionProfile(
    val style: String,
    val description: String,
    val rhythm: String,
    val notes: List<ProjectionNote>,
    val nextPracticeTitle: String,
    val nextPracticeBody: String,
)
