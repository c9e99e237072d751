/*
 * Holds one user's projected state: growth, profile, graph signals and edges, completed scenarios,
 * today's practice and latest activity. expiresAtMillis is 0 unless given.
 */
package com.bravitor.app

data class UserProjection(
    val growth: GrowthSnapshot,
    val profile: ProjectionProfile,
    val signals: List<MemorySignal>,
    val edges: List<MemoryEdge>,
    val completedScenarioIds: Set<String>,
    val todayPracticeId: String?,
    val todayPracticeReason: String,
    val practiceNextIds: List<String>,
    val latestScenarioId: String?,
    val latestRehearsalId: String?,
    val latestTakeaway: String?,
    val expiresAtMillis: Long = 0L,
)
