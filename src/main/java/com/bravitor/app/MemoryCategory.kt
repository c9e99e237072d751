/*
 * Fixed categories, each with a display label and an opaque ARGB color.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color

enum class MemoryCategory(val label: String, val color: Color) {
    CLARITY("Clarity", Color(0xFFA8D2E4)),
    CONFLICT_MANAGEMENT("Conflict management", Color(0xFFE2B477)),
    COMPOSURE("Composure", Color(0xFFC4AFE2)),
    BOUNDARIES("Boundaries", Color(0xFFE0A0A5)),
    OWNERSHIP("Ownership", Color(0xFFAFCB9C)),
    /**
     * OTHER is shown with the label "Emerging", not "Other".
     */
    OTHER("Emerging", Color(0xFFB8B8B8))
}
