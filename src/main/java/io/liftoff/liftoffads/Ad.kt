package io.liftoff.liftoffads

import io.liftoff.proto.HawkerOuterClass

/**
 * An ad to show; a unified banner shows its [unifiedHTML].
 */
class Ad(val unifiedHTML: String)

/**
 * Something that happened to a shown ad.
 */
open class AdEvent(val type: AdEventType) {
    /**
     * A banner sends DISPLAY_FAILED when its content is not ready within its display timeout.
     */
    enum class AdEventType { IMPRESSION, METRIC, DISPLAY_FAILED }
}

/**
 * A metric that an ad's HTML reported.
 */
class AdMetricEvent(val metric: HawkerOuterClass.SDKMetric) : AdEvent(AdEventType.METRIC)

/**
 * Receives the events of a shown ad.
 */
interface AdEventListener {
    fun onAdEvent(event: AdEvent)
}
