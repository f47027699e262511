/*
 * Robolectric tests of the metric builder, Exposure equality and JSON output, and newExecutor.
 * Each test builds its values directly and shares no state with the others.
 */
package io.liftoff.liftoffads

import android.graphics.Rect
import io.liftoff.liftoffads.utils.Exposure
import io.liftoff.liftoffads.utils.newExecutor
import io.liftoff.proto.HawkerOuterClass.SDKMetricType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ForkJoinPool

@RunWith(RobolectricTestRunner::class)
class MetricsAndUtilsTest {
    @Test
    fun buildsMetricsWithOneValueAndATimestamp() {
        val before = System.currentTimeMillis()
        // When both values are given, only the int64 value is kept, and the timestamp is no
        // earlier than the test's start.
        val both = SDKMetricType.UNKNOWN_METRIC.with(valueInt64 = 7, valueDouble = 1.5)
        assertTrue(both.hasValueInt64() && !both.hasValueDouble() && both.at >= before)
        assertEquals(1.5, SDKMetricType.UNKNOWN_METRIC.with(valueDouble = 1.5).valueDouble, 0.0)
        // With no arguments, the metric carries neither value.
        val neither = SDKMetricType.UNKNOWN_METRIC.with()
        assertFalse(neither.hasValueInt64() || neither.hasValueDouble())
    }

    @Test
    fun comparesExposuresBySidesAndWritesThemAsJson() {
        assertEquals(Exposure(50.0, Rect(10, 20, 110, 70)), Exposure(50.0, Rect(10, 20, 110, 70)))
        // Changing a single side of the rectangle is enough to make two exposures unequal.
        assertNotEquals(Exposure(50.0, Rect(10, 20, 110, 70)), Exposure(50.0, Rect(10, 20, 110, 71)))
        assertNotEquals(Exposure(50.0, Rect(10, 20, 110, 70)), Exposure(50.0))
        val json = JSONObject(Exposure(50.0, Rect(10, 20, 110, 70)).toJSONString())
        assertEquals(50.0, json.getDouble("exposedPercentage"), 0.0)
        // The width is 110 - 10 = 100 and the height is 70 - 20 = 50.
        assertEquals("{\"x\":10,\"y\":20,\"width\":100,\"height\":50}", json.getJSONObject("visibleRectangle").toString())
        // An exposure without a rectangle writes visibleRectangle as JSON null.
        assertTrue(JSONObject(Exposure().toJSONString()).isNull("visibleRectangle"))
    }

    @Test
    fun makesAWorkStealingExecutorFromApiN() {
        // At the SDK level Robolectric runs here, newExecutor returns a ForkJoinPool.
        assertTrue(newExecutor() is ForkJoinPool)
    }
}
