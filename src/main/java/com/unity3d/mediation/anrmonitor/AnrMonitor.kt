package com.unity3d.mediation.anrmonitor

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.unity3d.mediation.anrmonitor.state.AnrStateSource
import com.unity3d.mediation.reporting.AnrReporting
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * How long the main thread may leave a tick unanswered before it counts as an ANR.
 */
class AnrConfig(val timeoutMs: Long = 5000L)

/**
 * Takes the main thread's stack trace.
 */
class AnrTraceCollector {
    /**
     * Reads the main thread's frames from whichever thread calls it, one frame per line.
     */
    fun collect(): String = Looper.getMainLooper().thread.stackTrace.joinToString(separator = "\n")
}

/**
 * Watches the main thread while the process is resumed: a tick is posted to the main looper, and
 * when it is not run within the configured timeout, the main thread's trace and state are
 * reported, once per stall.
 */
class AnrMonitor(
    private val config: AnrConfig,
    private val stateSource: AnrStateSource,
    private val traceCollector: AnrTraceCollector,
    private val anrReporting: AnrReporting
) : DefaultLifecycleObserver {
    /**
     * Ticks are posted here, so one runs only when the main looper gets to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var watchdog: Thread? = null

    /**
     * Repeated resumes add no thread, because start() returns while a watchdog exists.
     */
    override fun onResume(owner: LifecycleOwner) = start()

    override fun onPause(owner: LifecycleOwner) = stop()

    /**
     * Starts the watchdog thread; does nothing when it is already running.
     */
    fun start() {
        if (watchdog == null) {
            // A daemon thread never keeps the process alive.
            watchdog = thread(name = "AnrMonitor", isDaemon = true) { watch() }
        }
    }

    fun stop() {
        // Interrupting the sleep ends watch(); a later start() makes a new thread.
        watchdog?.interrupt()
        watchdog = null
    }

    private fun watch() {
        // Starts as answered, so the first pass posts a tick.
        val answered = AtomicBoolean(true)
        var reported = false
        try {
            while (true) {
                // A new tick is posted only once the last one ran, so a stall is reported once.
                if (answered.getAndSet(false)) {
                    reported = false
                    mainHandler.post { answered.set(true) }
                }
                // With the default 5000 ms, a tick still pending 5000 ms after posting counts as a
                // stall.
                Thread.sleep(config.timeoutMs)
                if (!answered.get() && !reported) {
                    reported = true
                    // Runs on the watchdog thread, so the report goes out while the main thread is
                    // still blocked.
                    anrReporting.report(trace = traceCollector.collect(), state = stateSource.state())
                }
            }
        } catch (e: InterruptedException) {
            // Stopped.
        }
    }
}
