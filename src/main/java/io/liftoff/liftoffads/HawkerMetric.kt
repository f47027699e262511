/*
 * Builds a metric stamped with the current wall-clock time; an integer value takes precedence over
 * a double, and with neither set no value is stored.
 */
package io.liftoff.liftoffads

import io.liftoff.proto.HawkerOuterClass

fun HawkerOuterClass.SDKMetricType.with(
    valueInt64: Long? = null,
    valueDouble: Double? = null
): HawkerOuterClass.SDKMetric {
    val builder = HawkerOuterClass.SDKMetric.newBuilder().setType(this).setAt(System.currentTimeMillis())
    valueInt64?.let {
        builder.setValueInt64(it)
    } ?: valueDouble?.let {
        builder.setValueDouble(it)
    }
    return builder.build()
}
