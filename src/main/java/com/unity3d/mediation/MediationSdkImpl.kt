/*
 * Builds the SDK's service graph once per construction. Shared pieces (listener and hostname
 * registries, game info, instantiation requester, event sender, retry policy) are created first
 * and handed to reporting, tracking, S2S, the ad factory, loading and waterfall components, so all
 * of them work from the same instances. Kotlin runs property initializers in declaration order, so
 * each component must be declared after everything it receives. Server data arrives later through
 * applyConfiguration, which fills the shared hostname map, overrides the retry and load limits,
 * and may attach an ANR monitor to the process lifecycle, while setGameId writes into the shared
 * game info.
 */
package com.unity3d.mediation

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.unity3d.mediation.ad.AdFactoryHelper
import com.unity3d.mediation.anrmonitor.AnrConfig
import com.unity3d.mediation.anrmonitor.AnrMonitor
import com.unity3d.mediation.anrmonitor.AnrTraceCollector
import com.unity3d.mediation.anrmonitor.state.AnrStateSource
import com.unity3d.mediation.deviceinfo.DeviceInfoImpl
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.executorservice.ExecutorServiceImpl
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationRequester
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.reporting.AnrReporting
import com.unity3d.mediation.reporting.DiagnosticsReporter
import com.unity3d.mediation.retrymanager.RetryPolicy
import com.unity3d.mediation.s2s.S2SService
import com.unity3d.mediation.s2s.S2SServiceImpl
import com.unity3d.mediation.tracking.EventSender
import com.unity3d.mediation.tracking.EventSenderImpl
import com.unity3d.mediation.tracking.TrackingEventFactory
import com.unity3d.mediation.tracking.TrackingEventLogger
import com.unity3d.mediation.tracking.TrackingHub
import com.unity3d.mediation.tracking.TrackingService
import com.unity3d.mediation.utilities.Utilities
import com.unity3d.mediation.utilities.UtilitiesImpl
import com.unity3d.mediation.waterfallservice.WaterfallRequester
import java.util.concurrent.ExecutorService

/**
 * Creates, and holds on to, the sub-systems that are needed throughout the SDK.
 */
class MediationSdkImpl(
    context: Context
) : MediationSdk {
    // Shared state across components.
    private val listeners = ListenerRegistry()
    /**
     * applyConfiguration writes this map's entries after construction, so every component given
     * this same instance sees the configured hostnames.
     */
    private val hostnames = HostnameRegistry()
    override val gameInfo = GameInfoStore(context, listeners)
    private val instantiationRequester = InstantiationRequester(listeners)

    /**
     * Uses the process-wide Application rather than the passed context; the cast throws
     * ClassCastException if applicationContext is not an Application.
     */
    override val appStateTracker: AppStateTracker = AppLifecycleTracker(context.applicationContext as Application)
    private val eventSender: EventSender = EventSenderImpl()

    /**
     * One policy instance is shared by trackingHub and s2sService, while the retry count is set
     * through RetryPolicy.maxRetries on the class itself, so that value is not tied to this
     * instance.
     */
    private val retryPolicy = RetryPolicy()
    override val deviceInfo: DeviceInfoProvider = DeviceInfoImpl(context)
    /**
     * Declared before executor because the executor is constructed with this reporter.
     */
    override val reporter = DiagnosticsReporter(
        hostnames = hostnames,
        gameInfo = gameInfo,
        eventSender = eventSender,
        instantiationRequester = instantiationRequester,
        deviceInfo = deviceInfo
    )
    override val executor: ExecutorService = ExecutorServiceImpl(coreSize = 8, reporter = reporter)

    override val trackingService: TrackingService = TrackingEventLogger(
        hostnames = hostnames,
        gameInfo = gameInfo,
        eventSender = eventSender,
        instantiationRequester = instantiationRequester,
        deviceInfo = deviceInfo
    )
    override val trackingHub: TrackingHub = TrackingEventFactory(
        hostnames = hostnames,
        instantiationRequester = instantiationRequester,
        eventSender = eventSender,
        trackingService = trackingService,
        deviceInfo = deviceInfo,
        gameInfo= gameInfo,
        retryPolicy=retryPolicy
    )
    override val s2sService: S2SService = S2SServiceImpl(
        gameInfo = gameInfo,
        hostnames = hostnames,
        instantiationRequester = instantiationRequester,
        eventSender = eventSender,
        retryPolicy = retryPolicy
    )
    override val utilities: Utilities = UtilitiesImpl()
    private val adFactory = AdFactoryHelper.create(
        gameInfo = gameInfo,
        hostnames = hostnames,
        eventSender = eventSender,
        instantiationRequester = instantiationRequester,
        trackingService = trackingService,
        testMode = false,
        utilities = utilities,
        deviceInfo = deviceInfo
    )
    override val adManager: AdManager = AdEventsBridge(trackingService)
    private val connectivity = ConnectivityMonitor(context)
    override val timeProvider: TimeProvider = SystemTimeProvider()
    /**
     * Receives this while construction is still running; the properties declared below, such as
     * placements, waterfallManager and loadLimits, are not yet initialized at that point.
     */
    override val loaderProvider: LoaderProvider = LoaderProviderImpl(
        mediationSdk = this,
        placementFactory=adFactory,
        adEventsBridge = adManager,
        trackingHub = trackingHub,
        trackingService = trackingService,
        connectivity = connectivity,
        timeSource = timeProvider,
        executor = executor,
        reporter = reporter,
        context=context)
    override val placements: PlacementRegistry =  PlacementBinder(
        assetLoader = adFactory,
        trackingHub = trackingHub
    )

    override val waterfallManager: WaterfallManager =  WaterfallManagerImpl(
        trackingService = trackingService,
        trackingHub = trackingHub,
        waterfallRequester = WaterfallRequester(
            executor = executor,
            trackingService = trackingService
        )
    )

    override val loadLimits = LoadLimitsImpl()

    /**
     * Writes into the shared gameInfo, the same instance held by the reporter, tracking, S2S and
     * ad factory built above.
     */
    override fun setGameId(configuration: InitializationConfiguration){
        gameInfo.gameId.set(configuration.gameId)
    }

    @Suppress("ComplexMethod")
    override fun applyConfiguration(
        names: Sdk.HostNames,
        configuration: Sdk.InitializationResponse.SdkConfiguration?
    ) {
        // The hostnames are written even when configuration is null; only the retry, load-limit
        // and ANR steps below depend on it.
        hostnames.hostnameMap[HostTypes.HostType.INSTANTIATION] = names.waterfallInstantiationHostname
        hostnames.hostnameMap[HostTypes.HostType.TRACKING] = names.trackingHostname
        hostnames.hostnameMap[HostTypes.HostType.DIAGNOSTICS] = names.diagnosticEventHostname
        hostnames.hostnameMap[HostTypes.HostType.S2S] = names.s2SHostname
        configuration?.let { c ->
            RetryPolicy.maxRetries = c.httpMaxNumRetries.toInt()
            // A value of zero from the server falls back to the built-in defaults.
            with(loadLimits) {
                // For example, a server count of 5 stays 5 and 0 becomes 3; a timeframe of 0
                // becomes 30000 ms.
                maxLoadAttempts.set(
                    c.maximumLoadAttemptsPerAdUnitIdCount.toInt()
                        .takeUnless { it == 0 } ?: 3
                )
                loadAttemptsTimeframe.set(
                    c.maximumLoadAttemptsTimeframeInMilliseconds
                        .takeUnless { it == 0L } ?: 30000L
                )
            }
            // The monitor is built only when the server enables it; whether it reports is switched
            // separately by anrReportingEnabled.
            if (c.anrMonitorEnabled) {
                AnrMonitor(
                    config = AnrConfig(),
                    stateSource = AnrStateSource(),
                    traceCollector = AnrTraceCollector(),
                    anrReporting = AnrReporting(
                        anrReportingEnabled = c.anrReportingEnabled,
                        hostnames = hostnames,
                        gameInfo = gameInfo,
                        eventSender = eventSender,
                        instantiationRequester = instantiationRequester,
                        deviceInfo = deviceInfo
                    )
                ).apply {
                    // Registered as an observer of the process lifecycle; start is also called
                    // directly when the process is exactly in STARTED at this moment.
                    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
                    if (ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.STARTED) {
                        this.start()
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        var instance: MediationSdk? = null
    }
}
