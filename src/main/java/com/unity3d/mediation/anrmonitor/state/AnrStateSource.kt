package com.unity3d.mediation.anrmonitor.state

import android.os.Looper

/**
 * Reads the main thread's state.
 */
class AnrStateSource {
    /**
     * The name of a Thread.State, such as BLOCKED or RUNNABLE.
     */
    fun state(): String = Looper.getMainLooper().thread.state.name
}
