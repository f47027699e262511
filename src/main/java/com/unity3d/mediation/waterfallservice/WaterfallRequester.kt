package com.unity3d.mediation.waterfallservice

import com.unity3d.mediation.tracking.TrackingService
import java.util.concurrent.ExecutorService

/**
 * Requests waterfalls on [executor].
 */
class WaterfallRequester(executor: ExecutorService, trackingService: TrackingService)
