/*
 * Filters memory edges to known signals and maps topic labels to a MemoryCategory.
 */
package com.bravitor.app

fun memoryEdgesForSignals(signals: List<MemorySignal>, edges: List<MemoryEdge>): List<MemoryEdge> {
    // "steady" counts as a valid endpoint even without a matching signal.
    val signalIds = signals.map { it.id }.toSet() + "steady"
    // Drops self-loops and keeps the first edge per ordered pair, so a->b and b->a both stay.
    return edges
        .filter { edge -> edge.from in signalIds && edge.to in signalIds && edge.from != edge.to }
        .distinctBy { edge -> edge.from to edge.to }
}

fun memoryCategoryForLabel(label: String): MemoryCategory {
    // Case and outer spaces are ignored: " Trade-Offs " gives CONFLICT_MANAGEMENT, and unmatched
    // labels give OTHER.
    return when (label.trim().lowercase()) {
        "clarity", "specificity", "difficult conversations", "people leadership" -> MemoryCategory.CLARITY
        "conflict management", "stakeholder alignment", "trade-offs", "stakeholders & projects" -> MemoryCategory.CONFLICT_MANAGEMENT
        "composure", "feedback & growth", "feedback & coaching", "feedback & accountability" -> MemoryCategory.COMPOSURE
        "boundaries", "customers & boundaries", "customer expectations" -> MemoryCategory.BOUNDARIES
        "ownership", "shared ownership", "ownership & handoffs", "team operations" -> MemoryCategory.OWNERSHIP
        "accountability", "decision-making" -> MemoryCategory.OWNERSHIP
        else -> MemoryCategory.OTHER
    }
}
