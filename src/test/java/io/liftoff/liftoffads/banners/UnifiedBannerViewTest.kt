/*
 * Robolectric tests for UnifiedBannerView: each test builds a banner through withBanner, then
 * drives it by calling the JavaScript bridge, moving the activity through its lifecycle and
 * advancing the main looper's clock. Results are read from two places: the last script the web
 * view evaluated, and the events the listener appended to the shared events list. Because timeouts
 * and posted work only run when mainLooper is idled, each test idles it after acting and before
 * asserting.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import android.os.Looper
import host.withProcessLifecycle
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.common.BRIDGE_NAME
import io.liftoff.liftoffads.common.HTMLView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnifiedBannerViewTest {
    /**
     * The listener appends every event here in arrival order, so index 0 is the first event the
     * banner sent.
     */
    private val events = mutableListOf<AdEvent>()
    /**
     * Idling this shadow runs posted work and advances the fake clock that the display timeout is
     * measured against.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Shows a banner in a resumed activity and hands [block] the activity, the banner, its web
     * view and the bridge that the HTML calls.
     */
    private fun withBanner(
        block: (ActivityController<Activity>, UnifiedBannerView, ShadowWebView, HTMLView.Bridge) -> Unit
    ) = withProcessLifecycle { controller ->
        val banner = UnifiedBannerView(controller.get(), Ad(unifiedHTML = "<p>ad</p>"), object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                events.add(event)
            }
        })
        controller.get().setContentView(banner)
        // Idling 100 ms lets the banner's posted setup and HTML load run before its child view is
        // inspected.
        mainLooper.idleFor(Duration.ofMillis(100))
        // Robolectric's WebView provider lays nothing out: the view gets the banner's frame here.
        val htmlView = banner.getChildAt(0) as HTMLView
        // With left and top still zero, these two fields make the web view as large as the banner,
        // so exposure is measured against the full frame; the pause test relies on this for its 50
        // percent.
        ReflectionHelpers.setField(htmlView, "mRight", banner.width)
        ReflectionHelpers.setField(htmlView, "mBottom", banner.height)
        val webView = shadowOf(htmlView)
        // The bridge found under BRIDGE_NAME is the object the page calls, so calling its methods
        // directly stands in for the HTML.
        block(controller, banner, webView, webView.getJavascriptInterface(BRIDGE_NAME) as HTMLView.Bridge)
    }

    @Test
    fun becomesViewableAndSendsExposureWhenTheWrapperIsReady() = withBanner { _, banner, webView, bridge ->
        assertEquals("<p>ad</p>", webView.lastLoadDataWithBaseURL.data)
        bridge.unifiedWrapperReady()
        mainLooper.idle()
        assertTrue(banner.adLoaded && banner.adDisplayed)
        // The whole evaluated script is the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(webView.lastEvaluatedJavascript, webView.lastEvaluatedJavascript.contains("\"exposedPercentage\": 100.0"))
        // The display timeout was stopped.
        mainLooper.idleFor(Duration.ofSeconds(11))
        // An empty list also shows that no DISPLAY_FAILED event came after the 11 seconds.
        assertEquals(listOf<AdEvent>(), events)
    }

    @Test
    fun forwardsImpressionsAndMetrics() = withBanner { _, _, _, bridge ->
        bridge.impression()
        // A metric with an unrecognised name is still forwarded, so it arrives as the second event
        // with its value of 2.5.
        bridge.metric("UNKNOWN_METRIC", 2.5)
        mainLooper.idle()
        assertEquals(AdEvent.AdEventType.IMPRESSION, events[0].type)
        assertEquals(2.5, (events[1] as AdMetricEvent).metric.valueDouble, 0.0)
    }

    @Test
    fun pausesAndResumesWithTheProcess() = withBanner { controller, banner, webView, bridge ->
        bridge.unifiedWrapperReady()
        mainLooper.idle()
        // Pausing and stopping the activity is how this test takes the process out of the
        // foreground.
        controller.pause().stop()
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("mraid.setViewable(false)", webView.lastEvaluatedJavascript)
        // Exposure is not checked while paused, and is sent again once it has changed.
        val htmlView = banner.getChildAt(0)
        // Moving the view down by half its height leaves half of it inside the banner, which
        // should be reported as 50.0 after resuming.
        htmlView.translationY = htmlView.height / 2f
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("mraid.setViewable(false)", webView.lastEvaluatedJavascript)
        controller.start().resume()
        mainLooper.idle()
        assertTrue(webView.lastEvaluatedJavascript, webView.lastEvaluatedJavascript.contains("\"exposedPercentage\": 50.0"))
    }

    @Test
    fun failsWhenTheWrapperIsNotReadyInTime() = withBanner { _, _, _, _ ->
        mainLooper.idleFor(Duration.ofSeconds(11))
        assertEquals(AdEvent.AdEventType.DISPLAY_FAILED, events.single().type)
    }
}
