/*
 * Declares the SDK's sub-systems as read-only properties and the two calls that configure them.
 * setGameId stores the app's game id, and applyConfiguration takes the server hostnames plus an
 * optional server configuration. The tests call setGameId first, then applyConfiguration, and then
 * read the results back through gameInfo and loadLimits.
 */
package com.unity3d.mediation

import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.reporting.DiagnosticsReporter
import com.unity3d.mediation.s2s.S2SService
import com.unity3d.mediation.tracking.TrackingHub
import com.unity3d.mediation.tracking.TrackingService
import com.unity3d.mediation.utilities.Utilities
import java.util.concurrent.ExecutorService

/**
 * The SDK's sub-systems, and the calls that configure them.
 */
interface MediationSdk {
    val gameInfo: GameInfoStore
    val appStateTracker: AppStateTracker
    val deviceInfo: DeviceInfoProvider
    val reporter: DiagnosticsReporter
    val executor: ExecutorService
    val trackingService: TrackingService
    val trackingHub: TrackingHub
    val s2sService: S2SService
    val utilities: Utilities
    val adManager: AdManager
    val timeProvider: TimeProvider
    val loaderProvider: LoaderProvider
    val placements: PlacementRegistry
    val waterfallManager: WaterfallManager
    /**
     * The limits are atomics, so a configuration can change them in place while loaders keep the
     * same object.
     */
    val loadLimits: LoadLimitsImpl

    /**
     * Stores the game id of [configuration].
     */
    fun setGameId(configuration: InitializationConfiguration)

    /**
     * Takes the server's hostnames and, when given, its SDK configuration.
     */
    fun applyConfiguration(
        names: Sdk.HostNames,
        configuration: Sdk.InitializationResponse.SdkConfiguration?
    )
}
