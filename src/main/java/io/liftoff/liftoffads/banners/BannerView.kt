package io.liftoff.liftoffads.banners

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwner
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener

/**
 * How long a banner may take, from its creation, until its content is ready.
 */
private const val DISPLAY_TIMEOUT_MS = 10_000L

/**
 * A banner ad's view. It counts as displayed once attached to a window, and while attached its
 * [lifecycleListener] follows the process lifecycle. A subclass sets [TAG] and
 * [lifecycleListener] after this constructor has run, so the constructor reads neither.
 */
abstract class BannerView(
    activity: Activity,
    ad: Ad,
    val listener: AdEventListener
) : FrameLayout(activity) {
    abstract val TAG: String
    abstract val lifecycleListener: BannerLifecycleListener
    /**
     * Nothing here resets either flag: detaching leaves adDisplayed true.
     */
    var adLoaded = false
    var adDisplayed = false

    /**
     * Tells [listener] that the display failed when the content is not ready in time; the
     * subclass cancels it once the content is ready.
     */
    protected val displayTimeoutTimer: CountDownTimer? =
        object : CountDownTimer(DISPLAY_TIMEOUT_MS, DISPLAY_TIMEOUT_MS) {
            // The tick interval equals the timeout, so only onFinish matters.
            override fun onTick(millisUntilFinished: Long) = Unit

            override fun onFinish() {
                // Fires 10000 ms after construction unless cancelled, even when the banner was
                // never attached.
                listener.onAdEvent(AdEvent(AdEvent.AdEventType.DISPLAY_FAILED))
            }
        }.start()

    /**
     * Called whenever the banner may be ready to start: once loaded and once displayed.
     */
    open fun tryStart() {
        Log.d(TAG, "tryStart: loaded $adLoaded, displayed $adDisplayed")
    }

    open fun resume() {
        Log.d(TAG, "resume")
    }

    open fun pause() {
        Log.d(TAG, "pause")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Set before tryStart, so tryStart sees the banner as displayed.
        adDisplayed = true
        // Added on attach and removed on detach, so only an attached banner follows process pause
        // and resume.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener)
        tryStart()
    }

    override fun onDetachedFromWindow() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleListener)
        super.onDetachedFromWindow()
    }
}
