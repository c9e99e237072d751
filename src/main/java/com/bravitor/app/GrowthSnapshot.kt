/*
 * Summarises practice progress; because every field has a default, GrowthSnapshot() gives zero
 * counts, no patterns and starter text.
 */
package com.bravitor.app

data class GrowthSnapshot(
    val dayStreak: Int = 0,
    val steadyScore: Int = 0,
    val rehearsals: Int = 0,
    val minutesPractised: Int = 0,
    val subtitle: String = "Your first signal starts here",
    val patterns: List<GrowthPattern> = emptyList(),
    val latestFeedbackNote: String = "Complete a rehearsal to receive your first feedback note.",
)
