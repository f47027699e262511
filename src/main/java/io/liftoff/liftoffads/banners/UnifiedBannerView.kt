/*
 * Displays a banner whose creative is HTML loaded into a view that is created at construction and
 * added as a child; if no view comes back, every later call on it is skipped. The view's ready
 * callback marks the ad loaded and retries the start, while resume and pause switch MRAID
 * viewability and exposure checking after the base behaviour. Impressions and metrics pass
 * straight to the listener.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.common.HTMLView
import io.liftoff.liftoffads.common.HTMLViewListener
import io.liftoff.liftoffads.common.newHTMLViewOrFail

private const val TAG = "UnifiedBannerView"

class UnifiedBannerView(
        activity: Activity,
        ad: Ad,
        listener: AdEventListener
) : BannerView(activity, ad, listener), HTMLViewListener {

    override val TAG = io.liftoff.liftoffads.banners.TAG
    override val lifecycleListener = BannerLifecycleListener(this)
    private var webView: HTMLView? = null

    init {
        webView = newHTMLViewOrFail(activity, this@UnifiedBannerView)
        webView?.also { webView ->
            webView.loadHTML(ad.unifiedHTML)
            addView(webView)
        }
    }

    override fun tryStart() {
        super.tryStart()
        // Both flags must hold, so a tryStart that runs before onUnifiedWrapperReady sets adLoaded
        // changes nothing here.
        if (adLoaded && adDisplayed) {
            webView?.setMRAIDViewable(true)
            webView?.startExposureChecker()
        }
    }

    override fun resume() {
        super.resume()
        webView?.setMRAIDViewable(true)
        webView?.resumeExposureChecker()
    }

    override fun pause() {
        super.pause()
        webView?.setMRAIDViewable(false)
        webView?.pauseExposureChecker()
    }

    override fun onUnifiedWrapperReady() {
        adLoaded = true
        displayTimeoutTimer?.cancel()
        tryStart()
    }

    override fun onImpression() {
        listener.onAdEvent(AdEvent(AdEvent.AdEventType.IMPRESSION))
    }

    override fun onMetric(event: AdMetricEvent) {
        listener.onAdEvent(event)
    }
}
