package com.gardevo.anpr.scanner

/**
 * A snapshot of a single tracked candidate.
 *
 * @property id          Stable identifier of the candidate.
 * @property rect        Candidate rect.
 * @property confidence  Detection confidence for this candidate.
 * @property state       [TrackState] at the moment this snapshot was built.
 * @property firstSeenAtMs Time in ms when the candidate first registered.
 * @property lastSeenAtMs  Time in ms of the most recent matched detection.
 */
data class TrackedDetection(
    val id: Int,
    val rect: Rect,
    val confidence: Float,
    val state: TrackState,
    val firstSeenAtMs: Long,
    val lastSeenAtMs: Long,
) {
    /** Elapsed tracking duration in seconds. */
    val durationSeconds: Double get() = (lastSeenAtMs - firstSeenAtMs) / 1000.0
}
