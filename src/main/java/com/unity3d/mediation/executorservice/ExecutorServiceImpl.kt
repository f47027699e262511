package com.unity3d.mediation.executorservice

import com.unity3d.mediation.reporting.DiagnosticsReporter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The SDK's thread pool, of [coreSize] threads.
 */
class ExecutorServiceImpl(coreSize: Int, reporter: DiagnosticsReporter) :
    ThreadPoolExecutor(coreSize, coreSize, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
