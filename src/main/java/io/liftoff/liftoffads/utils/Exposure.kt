/*
 * Holds an exposed percentage and the visible rectangle, giving them value equality, a matching
 * hash and a hand-built JSON string.
 */
package io.liftoff.liftoffads.utils

import android.graphics.Rect

class Exposure(
    private val exposedPercentage: Double = 0.0,
    val visibleRectangle: Rect? = null
) {
    override fun equals(other: Any?): Boolean {
        // Edges are compared one by one through safe calls, so two null rectangles match, but a
        // null rectangle never matches one with edges.
        return when (other is Exposure) {
            true -> {
                with(other) {
                    this@Exposure.exposedPercentage == exposedPercentage
                            && this@Exposure.visibleRectangle?.top == this.visibleRectangle?.top
                            && this@Exposure.visibleRectangle?.left == this.visibleRectangle?.left
                            && this@Exposure.visibleRectangle?.right == this.visibleRectangle?.right
                            && this@Exposure.visibleRectangle?.bottom == this.visibleRectangle?.bottom
                }
            }
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        var result = exposedPercentage.hashCode()
        result = 31 * result + (visibleRectangle?.hashCode() ?: 0)
        return result
    }

    fun toJSONString(): String {
        // Takes x and y from the left and top edges, and width and height from the spans: Rect(10,
        // 20, 110, 70) gives x 10, y 20, width 100, height 50.
        val jsonVisibleRectangle = visibleRectangle?.run {
            """
        {
          "x": $left,
          "y": $top,
          "width": ${width()},
          "height": ${height()}
        }
      """.trimIndent()
        } ?: "null"

        return """
      {
        "exposedPercentage": $exposedPercentage,
        "visibleRectangle": $jsonVisibleRectangle
      }
    """.trimIndent()
    }
}
