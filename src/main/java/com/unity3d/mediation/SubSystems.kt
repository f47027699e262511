package com.unity3d.mediation

import android.app.Application
import android.content.Context
import com.unity3d.mediation.ad.AdFactoryHelper
import com.unity3d.mediation.reporting.DiagnosticsReporter
import com.unity3d.mediation.tracking.TrackingHub
import com.unity3d.mediation.tracking.TrackingService
import com.unity3d.mediation.waterfallservice.WaterfallRequester
import java.util.concurrent.ExecutorService

/** The listeners that the SDK's callers register. */
class ListenerRegistry

/** Follows whether the app is in the foreground. */
interface AppStateTracker

/** Follows [application]'s activities. */
class AppLifecycleTracker(application: Application) : AppStateTracker

/** Hands ad events on to tracking. */
interface AdManager

/** Passes ad events to [trackingService]. */
class AdEventsBridge(trackingService: TrackingService) : AdManager

/** Follows the device's network connectivity. */
class ConnectivityMonitor(context: Context)

/** The clock that the SDK reads. */
interface TimeProvider

/** The system clock. */
class SystemTimeProvider : TimeProvider

/** Gives the loaders of ad units. */
interface LoaderProvider

/** Builds loaders from the SDK's sub-systems. */
class LoaderProviderImpl(
    mediationSdk: MediationSdk,
    placementFactory: AdFactoryHelper,
    adEventsBridge: AdManager,
    trackingHub: TrackingHub,
    trackingService: TrackingService,
    connectivity: ConnectivityMonitor,
    timeSource: TimeProvider,
    executor: ExecutorService,
    reporter: DiagnosticsReporter,
    context: Context
) : LoaderProvider

/** The placements that ads are shown in. */
interface PlacementRegistry

/** Binds placements to the assets that [assetLoader] loads. */
class PlacementBinder(assetLoader: AdFactoryHelper, trackingHub: TrackingHub) : PlacementRegistry

/** Runs the waterfalls of ad loads. */
interface WaterfallManager

/** Runs waterfalls through [waterfallRequester]. */
class WaterfallManagerImpl(
    trackingService: TrackingService,
    trackingHub: TrackingHub,
    waterfallRequester: WaterfallRequester
) : WaterfallManager
