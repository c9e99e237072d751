/*
 * A labelled directed link between two signal ids, from and to.
 */
package com.bravitor.app

data class MemoryEdge(val from: String, val to: String, val label: String)
