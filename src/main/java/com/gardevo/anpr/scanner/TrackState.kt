package com.gardevo.anpr.scanner

/**
 * Lifecycle of a tracked candidate.
 */
enum class TrackState {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    NEW,
    TRACKED,
    LOST,
}
