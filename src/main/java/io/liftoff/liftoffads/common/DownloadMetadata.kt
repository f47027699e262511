/*
 * Records the URL, byte count and elapsed milliseconds of one finished asset download.
 */
package io.liftoff.liftoffads.common

/**
 * The duration counts from when the preload was queued, so it includes time spent waiting for the
 * executor.
 */
data class DownloadMetadata(
    val urlString: String,
    val bytes: Long,
    val downloadDurationMS: Long,
)
