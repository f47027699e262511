/*
 * Resumes the given banner view on ON_START and pauses it on ON_STOP, once registered as a
 * lifecycle observer.
 */
package io.liftoff.liftoffads.banners

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class BannerLifecycleListener(private val bannerView: BannerView) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        bannerView.resume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        bannerView.pause()
    }
}
