package com.unity3d.mediation

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * How many loads an ad unit may attempt within a timeframe; 3 attempts in 30000 ms until a
 * configuration says otherwise.
 */
class LoadLimitsImpl {
    /**
     * Atomic, so a new configuration can replace a limit while loads on other threads read it.
     */
    val maxLoadAttempts = AtomicInteger(3)
    val loadAttemptsTimeframe = AtomicLong(30000L)
}
