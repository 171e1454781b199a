/*
 * Keeps plate identities stable across frames: each update splits detections by confidence,
 * matches high-confidence ones to all tracks and low-confidence ones to tracks still unmatched,
 * then ages, prunes and spawns tracks. Matching compares each detection with the track's box
 * shifted by its smoothed velocity, so associate and snapshot both go through predictedRectAt. The
 * tracks list and nextId persist between calls, so update expects one call per frame with
 * non-decreasing timestamps; reset clears tracks and the unique count but leaves nextId running,
 * so ids are not reused.
 */
package com.gardevo.anpr.scanner

/**
 * CPU tracker with two-stage IoU gating (BYTE), do-not-steal semantics,
 * and short-horizon motion extrapolation.
 */
class PlateTracker {
    private data class InternalTrack(
        val id: Int,
        var rect: Rect,
        var confidence: Float,
        val firstSeenAtMs: Long,
        var lastSeenAtMs: Long,
        var hits: Int,
        var misses: Int,
        var state: TrackState,
        var vx: Float,
        var vy: Float,
    )

    private val highIouThreshold = 0.20f
    /**
     * Low-confidence detections need more overlap (0.30) to join a track than high-confidence ones
     * (0.20).
     */
    private val lowIouThreshold = 0.30f
    /** Set by the view from its `confidence` prop before each update. */
    var highDetThreshold = 0.50f
    /**
     * Detections below 0.25 are ignored; those between this and highDetThreshold can only extend
     * existing tracks, never start new ones.
     */
    private val lowDetThreshold = 0.25f
    private val confirmFrames = 3
    /**
     * A track survives five consecutive missed frames; the sixth miss makes misses 6, which
     * exceeds 5, and the prune removes it.
     */
    private val lostFrames = 5
    private val tracks = mutableListOf<InternalTrack>()
    private var nextId = 1
    var uniqueTrackCount = 0
        private set

    fun update(detections: List<Detection>, nowMs: Long): List<TrackedDetection> {
        // Split detections into high and low-confidence
        val highIdx = ArrayList<Int>(detections.size)
        val lowIdx = ArrayList<Int>(detections.size)
        for (i in detections.indices) {
            val c = detections[i].confidence
            if (c >= highDetThreshold) highIdx.add(i) else if (c >= lowDetThreshold) lowIdx.add(i)
        }

        val usedTrackIndices = HashSet<Int>()
        val usedDetIndices = HashSet<Int>()

        // Stage 1: match high-conf dets to any track
        associate(detections, highIdx, highIouThreshold, { _ -> true }, usedTrackIndices, usedDetIndices, nowMs)

        // Stage 2: match remaining low-conf dets to unused tracks
        associate(detections, lowIdx, lowIouThreshold, { ti -> ti !in usedTrackIndices }, usedTrackIndices, usedDetIndices, nowMs)

        // Mark unmatched tracks as LOST
        for (ti in tracks.indices) {
            if (ti !in usedTrackIndices) {
                tracks[ti].misses++
                tracks[ti].state = TrackState.LOST
            }
        }
        // Prune
        tracks.removeAll { it.misses > lostFrames }

        // Start new tracks for unmatched high-conf detections
        for (detIdx in highIdx) {
            // Unmatched low-confidence detections are dropped here.
            if (detIdx !in usedDetIndices) {
                val d = detections[detIdx]
                tracks.add(
                    InternalTrack(
                        id = nextId++,
                        rect = d.rect,
                        confidence = d.confidence,
                        firstSeenAtMs = nowMs,
                        lastSeenAtMs = nowMs,
                        hits = 1,
                        misses = 0,
                        state = if (confirmFrames <= 1) TrackState.TRACKED else TrackState.NEW,
                        vx = 0f,
                        vy = 0f,
                    )
                )
                uniqueTrackCount++
            }
        }
        return snapshot(nowMs)
    }

    private fun associate(
        detections: List<Detection>,
        detIndices: List<Int>,
        iouThreshold: Float,
        trackEligible: (Int) -> Boolean,
        matchedTracks: HashSet<Int>,
        matchedDets: HashSet<Int>,
        nowMs: Long,
    ) {
        data class Pair(val track: Int, val det: Int, val iou: Float)

        if (detIndices.isEmpty()) return
        // Build pairs with IoU
        val pairs = ArrayList<Pair>()
        for (ti in tracks.indices) {
            if (!trackEligible(ti)) continue
            val t = tracks[ti]
            val predicted = predictedRectAt(t, nowMs)
            for (di in detIndices) {
                if (di in matchedDets) continue
                val d = detections[di]
                val score = predicted.iou(d.rect)
                if (score >= iouThreshold) {
                    pairs.add(Pair(ti, di, score))
                }
            }
        }
        // Sorting by IoU descending lets the greedy pass take the best overlaps first; with pairs
        // (A,d1,0.8), (B,d1,0.6) and (B,d2,0.4), A gets d1 and B falls back to d2 instead of
        // taking d1.
        if (pairs.size > 1) pairs.sortByDescending { it.iou }

        // Greedy global assignment with do-not-steal via matched sets checks
        for (p in pairs) {
            if (p.track in matchedTracks || p.det in matchedDets) continue
            matchedTracks.add(p.track)
            matchedDets.add(p.det)

            val t = tracks[p.track]
            val d = detections[p.det]
            // Clamping the gap to at least 1 ms keeps the velocity division finite when a track is
            // matched again at the same timestamp.
            val dtMs = (nowMs - t.lastSeenAtMs).coerceAtLeast(1)
            val dt = dtMs / 1000f
            // Velocity comes from the left and top edges only, in rect units per second; a left
            // edge moving 0.02 over 100 ms gives 0.2/s, and with a prior vx of 0 the smoothed vx
            // becomes 0.1.
            val nvx = (d.rect.left - t.rect.left) / dt
            val nvy = (d.rect.top - t.rect.top) / dt
            t.vx = VEL_ALPHA * nvx + (1f - VEL_ALPHA) * t.vx
            t.vy = VEL_ALPHA * nvy + (1f - VEL_ALPHA) * t.vy
            t.rect = d.rect
            t.confidence = d.confidence
            t.lastSeenAtMs = nowMs
            // hits counts every match ever made and is never reset, so a lost track that had
            // already reached confirmFrames returns straight to TRACKED; only tracks with fewer
            // hits drop back to NEW.
            t.hits++
            t.misses = 0
            // A re-acquired lost track restarts as NEW until confirmed
            t.state = if (t.hits >= confirmFrames) TrackState.TRACKED
            else if (t.state == TrackState.LOST) TrackState.NEW
            else t.state
        }
    }

    fun snapshot(nowMs: Long): List<TrackedDetection> {
        // Every surviving track is returned, LOST ones included, with its box predicted to nowMs
        // and ordered by id so older tracks come first.
        return tracks
            .map { t ->
                TrackedDetection(
                    id = t.id,
                    rect = predictedRectAt(t, nowMs),
                    confidence = t.confidence,
                    state = t.state,
                    firstSeenAtMs = t.firstSeenAtMs,
                    lastSeenAtMs = t.lastSeenAtMs,
                )
            }
            .sortedBy { it.id }
    }

    fun reset() {
        tracks.clear()
        uniqueTrackCount = 0
    }

    private fun predictedRectAt(track: InternalTrack, nowMs: Long): Rect {
        // A negative gap counts as zero, and extrapolation stops at 0.2 s; with vx 0.5/s after 300
        // ms the box shifts 0.1, not 0.15. Each edge is then clamped to 0..1, so a box pushed past
        // a border shrinks.
        val dt = ((nowMs - track.lastSeenAtMs).coerceAtLeast(0)).toFloat() / 1000f
        val dtc = dt.coerceAtMost(MAX_PREDICT_SECONDS)
        val dx = track.vx * dtc
        val dy = track.vy * dtc
        return Rect(
            (track.rect.left + dx).coerceIn(0f, 1f),
            (track.rect.top + dy).coerceIn(0f, 1f),
            (track.rect.right + dx).coerceIn(0f, 1f),
            (track.rect.bottom + dy).coerceIn(0f, 1f),
        )
    }

    companion object {
        private const val VEL_ALPHA = 0.5f
        private const val MAX_PREDICT_SECONDS = 0.20f
    }
}
