/*
 * Builds the object that the SDK uses both to create ads and to load their assets. The constructor
 * is private, so the companion's create is the only way to get an instance, and each call returns
 * a new one.
 */
package com.unity3d.mediation.ad

import com.unity3d.mediation.HostnameRegistry
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationRequester
import com.unity3d.mediation.tracking.EventSender
import com.unity3d.mediation.tracking.TrackingService
import com.unity3d.mediation.utilities.Utilities

/**
 * Creates ads and loads their assets; one instance serves as both placement factory and asset
 * loader.
 */
class AdFactoryHelper private constructor() {
    companion object {
        /**
         * Takes the game info, hostnames, senders, tracking, test mode, utilities and device info.
         */
        fun create(
            gameInfo: GameInfoStore,
            hostnames: HostnameRegistry,
            eventSender: EventSender,
            instantiationRequester: InstantiationRequester,
            trackingService: TrackingService,
            testMode: Boolean,
            utilities: Utilities,
            deviceInfo: DeviceInfoProvider
        ) = AdFactoryHelper()
    }
}
