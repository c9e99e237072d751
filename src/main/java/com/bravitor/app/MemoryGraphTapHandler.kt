/*
 * Turns a tap on the memory graph canvas into a selection. Each tap rebuilds the layout for the
 * current canvas size, keeps the nodes that visibleMemoryNodes returns for the current selection
 * and the connections whose two ends are both visible, then tests nodes before connections. The
 * result, or null, goes to onSelectionChanged.
 */
package com.bravitor.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import kotlin.math.min

internal class MemoryGraphTapHandler(
    private val signals: List<MemorySignal>,
    private val edges: List<MemoryEdge>,
    private val selectedId: String?,
    private val onSelectionChanged: (MemorySelection?) -> Unit,
    private val minimumNodeHitRadius: Float,
    private val connectionHitRadius: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tapPosition ->
            val (nodes, connections) = memoryGraphLayout(size.width.toFloat(), size.height.toFloat(), signals, edges)
            val visibleNodes = visibleMemoryNodes(nodes, connections, selectedId)
            val visibleIds = visibleNodes.map { it.id }.toSet()
            val visibleConnections = connections.filter {
                it.fromId in visibleIds && it.toId in visibleIds
            }
            // Larger nodes are tested first, so where nodes overlap the biggest wins. Each hit
            // area is at least minimumNodeHitRadius: radius 8 with a minimum of 24 accepts taps up
            // to 24 away.
            val hitNode = visibleNodes
                .sortedByDescending { it.radius }
                .firstOrNull { node -> distanceBetween(tapPosition, node.position) <= max(node.radius, minimumNodeHitRadius) }
            // Connection hit area grows with the canvas, but never below the given radius.
            val hitConnection = visibleConnections.firstOrNull { connection ->
                distanceToSegment(tapPosition, connection.from, connection.to) <= max(
                    connectionHitRadius,
                    min(size.width, size.height) * 0.025f,
                )
            }
            // A node hit wins over a connection hit, and a tap on empty space passes null,
            // clearing the selection.
            val selection = when {
                hitNode != null -> MemorySelection(
                    id = hitNode.id,
                    kind = if (hitNode.id == "steady") "CENTER" else "NODE",
                    title = hitNode.title,
                    personalizedDetail = hitNode.detail,
                    detail = hitNode.detail,
                    category = hitNode.category,
                )
                hitConnection != null -> MemorySelection(
                    id = hitConnection.id,
                    kind = "CONNECTION",
                    title = hitConnection.title,
                    personalizedDetail = hitConnection.detail,
                    detail = hitConnection.detail,
                    category = hitConnection.category,
                )
                else -> null
            }
            onSelectionChanged(selection)
        }
    }
}
