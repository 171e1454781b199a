/*
 * Tests PlateTracker's track life cycle on one fixed box at 100 ms steps. A track stays NEW until
 * its third hit and then becomes TRACKED. Each miss marks it LOST, and it is removed at the sixth
 * miss. A reacquired LOST track comes back as NEW. The tests also cover confidence bands, ids
 * across reset, velocity extrapolation from the last match, and matching by IoU.
 */
package com.gardevo.anpr.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlateTrackerTest {
    private val box = Rect(0.1f, 0.1f, 0.3f, 0.2f)
    private fun det(c: Float, r: Rect = box) = Detection(r, c)
    private fun PlateTracker.states(dets: List<Detection>, t: Long) = update(dets, t).map { it.state }

    @Test
    fun newUntilThreeHitsThenTrackedLostAndPrunedAtSixMisses() {
        val t = PlateTracker()
        assertEquals(listOf(TrackState.NEW), t.states(listOf(det(0.9f)), 0))
        assertEquals(listOf(TrackState.NEW), t.states(listOf(det(0.9f)), 100))
        // The third hit, at 200, confirms the track.
        assertEquals(listOf(TrackState.TRACKED), t.states(listOf(det(0.9f)), 200))
        // Five misses keep the track LOST, and the sixth miss, at 800, removes it.
        for (miss in 1..5) assertEquals(listOf(TrackState.LOST), t.states(emptyList(), 200L + miss * 100))
        assertEquals(emptyList<TrackState>(), t.states(emptyList(), 800))
    }

    @Test
    fun reacquiredLostTrackRestartsAsNewUntilConfirmed() {
        val t = PlateTracker()
        t.update(listOf(det(0.9f)), 0)
        assertEquals(listOf(TrackState.LOST), t.states(emptyList(), 100))
        // Hits at 0, 200 and 300 make three, so TRACKED follows at 300 even with a miss in
        // between.
        assertEquals(listOf(TrackState.NEW), t.states(listOf(det(0.9f)), 200))
        assertEquals(listOf(TrackState.TRACKED), t.states(listOf(det(0.9f)), 300))
    }

    @Test
    fun lowConfidenceOnlyExtendsTracksAndVeryLowIsDropped() {
        val t = PlateTracker()
        // Confidence 0.4 alone starts no track, and 0.2 starts none either.
        assertTrue(t.update(listOf(det(0.4f)), 0).isEmpty())
        assertTrue(t.update(listOf(det(0.2f)), 0).isEmpty())
        t.update(listOf(det(0.9f)), 100)
        // A 0.4 detection still extends an existing track, refreshing its lastSeenAtMs and
        // confidence. A 0.2 detection at 300 is ignored, so the track counts a miss, turns LOST
        // and keeps lastSeenAtMs at 200.
        val extended = t.update(listOf(det(0.4f)), 200).single()
        assertEquals(TrackState.NEW, extended.state)
        assertEquals(200L, extended.lastSeenAtMs)
        assertEquals(0.4f, extended.confidence)
        val dropped = t.update(listOf(det(0.2f)), 300).single()
        assertEquals(TrackState.LOST, dropped.state)
        assertEquals(200L, dropped.lastSeenAtMs)
    }

    @Test
    fun idsIncreaseAndStayDistinctAcrossReset() {
        val t = PlateTracker()
        val ids = t.update(listOf(det(0.9f), det(0.9f, Rect(0.5f, 0.5f, 0.7f, 0.6f))), 0).map { it.id }
        // Two tracks created in one update get consecutive ids, and after reset the next id
        // carries on from the last one.
        assertEquals(ids[0] + 1, ids[1])
        t.reset()
        assertTrue(t.snapshot(0).isEmpty())
        assertEquals(listOf(ids[1] + 1), t.update(listOf(det(0.9f)), 100).map { it.id })
    }

    @Test
    fun unmatchedTrackIsExtrapolatedByVelocityCappedAtTwoTenthsSecond() {
        val t = PlateTracker()
        t.update(listOf(det(0.9f)), 0)
        // Moves 0.02 right and 0.01 down in 100 ms: velocity blends to (0.1, 0.05) per second.
        val moved = Rect(0.12f, 0.11f, 0.32f, 0.21f)
        assertEquals(moved, t.update(listOf(det(0.9f, moved)), 100).single().rect)
        // With no match at 200, the rect moves 100 ms at (0.1, 0.05) per second: left 0.12 + 0.01
        // = 0.13 and top 0.11 + 0.005 = 0.115.
        val r1 = t.update(emptyList(), 200).single().rect
        assertEquals(0.13f, r1.left, 1e-5f)
        assertEquals(0.115f, r1.top, 1e-5f)
        assertEquals(0.33f, r1.right, 1e-5f)
        // At 5100, 5 s after the last match, the shift is capped at 0.2 s: left 0.12 + 0.02 = 0.14
        // and bottom 0.21 + 0.01 = 0.22.
        val r2 = t.snapshot(5_100).single().rect
        assertEquals(0.14f, r2.left, 1e-5f)
        assertEquals(0.22f, r2.bottom, 1e-5f)
    }

    @Test
    fun higherIouPairWinsAndIsNotStolen() {
        val t = PlateTracker()
        val (a, b) = t.update(listOf(det(0.9f), det(0.9f, Rect(0.2f, 0.1f, 0.4f, 0.2f))), 0)
        // IoU 0.43 with a (listed first), 0.82 with b.
        val after = t.update(listOf(det(0.9f, Rect(0.18f, 0.1f, 0.38f, 0.2f))), 100).associateBy { it.id }
        // The detection goes to b, the stronger overlap, so a is left unmatched and turns LOST. No
        // third track is created.
        assertEquals(TrackState.LOST, after.getValue(a.id).state)
        assertEquals(100L, after.getValue(b.id).lastSeenAtMs)
        assertEquals(2, after.size)
    }
}
