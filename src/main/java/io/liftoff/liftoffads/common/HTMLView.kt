package io.liftoff.liftoffads.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.utils.Exposure
import io.liftoff.liftoffads.with
import io.liftoff.proto.HawkerOuterClass.SDKMetricType

/**
 * The name under which the HTML finds the view's [HTMLView.Bridge].
 */
const val BRIDGE_NAME = "sdkBridge"

/**
 * While the checker runs, an exposure change reaches the HTML at most about 200 ms late.
 */
private const val EXPOSURE_CHECK_INTERVAL_MS = 200L

/**
 * Receives what an [HTMLView]'s HTML reports, on the main thread.
 */
interface HTMLViewListener {
    fun onUnifiedWrapperReady()
    fun onImpression()
    fun onMetric(event: AdMetricEvent)
}

/**
 * A WebView that shows an ad's HTML, tells it whether it is viewable and how much of it is
 * exposed, and hands what it reports through [BRIDGE_NAME] to [listener].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class HTMLView(context: Context, private val listener: HTMLViewListener) : WebView(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var exposureCheckerStarted = false
    private var exposureCheckerPaused = false
    private var lastExposure: Exposure? = null
    /**
     * Reposts itself after every check; only removeCallbacks in scheduleExposureCheck stops it.
     */
    private val exposureCheck = object : Runnable {
        override fun run() {
            checkExposure()
            mainHandler.postDelayed(this, EXPOSURE_CHECK_INTERVAL_MS)
        }
    }

    init {
        // The bridge and the mraid calls both need JavaScript.
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    fun loadHTML(html: String) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun setMRAIDViewable(viewable: Boolean) {
        // Passes true or false as a JavaScript literal; the page must define mraid for the call to
        // do anything.
        evaluateJavascript("mraid.setViewable($viewable)", null)
    }

    fun startExposureChecker() {
        exposureCheckerStarted = true
        scheduleExposureCheck()
    }

    fun pauseExposureChecker() {
        exposureCheckerPaused = true
        scheduleExposureCheck()
    }

    fun resumeExposureChecker() {
        exposureCheckerPaused = false
        scheduleExposureCheck()
    }

    private fun scheduleExposureCheck() {
        // Removing first keeps at most one check pending, however often start, pause and resume
        // are called.
        mainHandler.removeCallbacks(exposureCheck)
        if (exposureCheckerStarted && !exposureCheckerPaused) {
            mainHandler.post(exposureCheck)
        }
    }

    /**
     * Passes the exposure to the HTML when it differs from the last one passed.
     */
    private fun checkExposure() {
        val rectangle = Rect()
        val area = width * height
        // A view with no area or no visible part gets an empty exposure, so there is never a
        // division by zero.
        val exposure = when (getLocalVisibleRect(rectangle) && area > 0) {
            // For example, a 200x100 view showing 200x50 gives 100.0 * 10000 / 20000 = 50.0.
            true -> Exposure(100.0 * rectangle.width() * rectangle.height() / area, rectangle)
            else -> Exposure()
        }
        // Exposures compare by value, so an unchanged view sends nothing.
        if (exposure != lastExposure) {
            lastExposure = exposure
            evaluateJavascript("mraid.setExposure(${exposure.toJSONString()})", null)
        }
    }

    /**
     * What the HTML calls; each call reaches [listener] on the main thread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun unifiedWrapperReady() {
            // Interface methods run on a WebView thread, not the main thread, so each call to
            // listener is posted.
            mainHandler.post { listener.onUnifiedWrapperReady() }
        }

        @JavascriptInterface
        fun impression() {
            mainHandler.post { listener.onImpression() }
        }

        /**
         * A metric of the [SDKMetricType] named [type].
         */
        @JavascriptInterface
        fun metric(type: String, value: Double) {
            // valueOf throws on an unknown name on the bridge thread, so an unknown type never
            // reaches listener.
            val event = AdMetricEvent(SDKMetricType.valueOf(type).with(valueDouble = value))
            mainHandler.post { listener.onMetric(event) }
        }
    }
}

/**
 * A new [HTMLView], or null when the system can't make a WebView.
 */
fun newHTMLViewOrFail(context: Context, listener: HTMLViewListener): HTMLView? =
    runCatching { HTMLView(context, listener) }.getOrNull()
