/*
 * Checks catalog parsing and merging and user-projection parsing with plain JUnit and inline JSON.
 * catalogEntry builds one complete catalog object, and the tests vary it to show which entries are
 * replaced, dropped or given defaults. The projection tests show which figures are clamped, which
 * items are dropped and which blank fields read as absent.
 */
package com.bravitor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Builds an entry with every field the tests treat as required; extra is spliced in raw after
 * sortOrder, so it must begin with a comma.
 */
fun catalogEntry(id: String, title: String, sortOrder: Int, extra: String = "") =
    """{"id":"$id","title":"$title","summary":"S","context":"C","counterpart":"Dana","role":"manager","openingLine":"Hi","sortOrder":$sortOrder$extra}"""

/** The rules the catalog (job 7) and the projection pages (job 10) rest on. Plain JUnit. */
class CatalogAndProjectionRulesTest {

    @Test
    fun remoteEntriesReplaceBundledOnesByIdJoinTheRestAndAllSortTogether() {
        // The bundled form is a bare array and the remote form wraps one in a conversations
        // object; both go through the same parser.
        val bundled = parseConversationCatalog("[${catalogEntry("a", "Alpha", 10)},${catalogEntry("b", "Beta", 20)}]")
        val remote = parseConversationCatalog(
            """{"conversations":[${catalogEntry("b", "Beta 2", 5)},${catalogEntry("c", "Gamma", 10, ",\"category\":\"A\"")},${catalogEntry("d", "Draft", 1, ",\"published\":false")}]}""",
        )
        // Remote b replaces bundled b and, at sortOrder 5, comes first; Gamma and Alpha both sit
        // at 10, with Gamma ahead; unpublished d is dropped. Result: Beta 2, Gamma, Alpha.
        assertEquals(listOf("Beta 2", "Gamma", "Alpha"), ConversationCatalog.merge(bundled, remote).map { it.title })
    }

    @Test
    fun incompleteEntriesAreDroppedAndOptionalFieldsGetDefaults() {
        // The entry with only id and title is dropped, and so is the bare number 3, leaving only
        // a.
        val parsed = parseConversationCatalog("""[${catalogEntry("a", "Alpha", 1)},{"id":"x","title":"No summary"},3]""")
        assertEquals(listOf("a"), parsed.map { it.id })
        // Fields that catalogEntry omits come back as the defaults 5 min, Stretch, Other and
        // GUARDED.
        assertEquals(listOf("5 min", "Stretch", "Other", "GUARDED"), parsed[0].run { listOf(duration, difficulty, category, emotion) })
    }

    @Test
    fun aNewUsersProjectionReadsAsTheEmptyStateAndOneWithoutHomeAsNone() {
        // A response without home parses to null.
        assertNull(parseUserProjectionResponse("""{"growth":{},"profile":{}}"""))
        // Empty growth and profile take placeholder texts, and empty or blank ids and takeaway
        // become null.
        val projection = parseUserProjectionResponse(
            """{"growth":{"subtitle":""},"profile":{},"home":{"today_practice_id":"","latest_rehearsal":{"rehearsal_id":" ","takeaway":""}}}""",
        )!!
        assertEquals("No feedback yet", projection.growth.subtitle)
        assertEquals("Your style is still forming", projection.profile.style)
        assertEquals(listOf(null, null, null), listOf(projection.todayPracticeId, projection.latestRehearsalId, projection.latestTakeaway))
    }

    @Test
    fun figuresAreClampedAndIncompleteItemsDropped() {
        val projection = parseUserProjectionResponse(
            """{"growth":{"steady_score":104.7,"day_streak":-3,"rehearsals":2,"patterns":[{"title":"T"},{"title":"T","detail":"D","observations":2}]},
               "profile":{"notes":[{"title":"N"}]},"home":{"latest_rehearsal":{"scenario_id":"a","rehearsal_id":"r1","takeaway":"Go"}},
               "signals":[{"id":"s1","title":"Open Questions","detail":"D","observations":0.4},{"id":"s2","title":"No detail"}],
               "edges":[{"from":"s1","to":"s1"},{"from":"s1","to":"steady","label":"L"}],"expires_at_millis":5}""",
        )!!
        // A steady_score of 104.7 is clamped to 100 and a day_streak of -3 to 0; the pattern
        // without detail is dropped, leaving 1.
        assertEquals(listOf(100, 0, 2, 1), projection.growth.run { listOf(steadyScore, dayStreak, rehearsals, patterns.size) })
        assertEquals(0, projection.profile.notes.size)
        // The title is lower-cased as the label, 0.4 observations becomes 1, and the signal
        // without detail is dropped.
        assertEquals(listOf("open questions" to 1), projection.signals.map { it.label to it.observations })
        // The self-edge from s1 to s1 is dropped.
        assertEquals(listOf("steady"), projection.edges.map { it.to })
        assertEquals(listOf("a", "r1", "Go"), listOf(projection.latestScenarioId, projection.latestRehearsalId, projection.latestTakeaway))
        assertEquals(5L, projection.expiresAtMillis)
    }
}
