/*
 * Builds executors for background work: a work-stealing pool on newer platform versions, otherwise
 * a pool sized to the processor count.
 */
package io.liftoff.liftoffads.utils

import android.os.Build.VERSION_CODES.N
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

fun newThreadPoolExecutor(): ExecutorService {
    val processors = Runtime.getRuntime().availableProcessors()
    // With an unbounded queue the pool never grows past the processor count, and even core threads
    // end after 60 idle seconds.
    return ThreadPoolExecutor(
        processors,
        processors,
        60L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }
}

fun newExecutor(): ExecutorService {
    return when {
        EnvUtils.versionGreaterThanOrEqualTo(N) -> Executors.newWorkStealingPool()
        else -> newThreadPoolExecutor()
    }
}
