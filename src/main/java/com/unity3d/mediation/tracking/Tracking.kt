package com.unity3d.mediation.tracking

import com.unity3d.mediation.HostnameRegistry
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationRequester
import com.unity3d.mediation.retrymanager.RetryPolicy

/** Logs tracking events. */
interface TrackingService

/** Logs tracking events to the TRACKING host. */
class TrackingEventLogger(
    hostnames: HostnameRegistry,
    gameInfo: GameInfoStore,
    eventSender: EventSender,
    instantiationRequester: InstantiationRequester,
    deviceInfo: DeviceInfoProvider
) : TrackingService

/** Builds tracking events. */
interface TrackingHub

/** Builds tracking events and hands them to [trackingService]. */
class TrackingEventFactory(
    hostnames: HostnameRegistry,
    instantiationRequester: InstantiationRequester,
    eventSender: EventSender,
    trackingService: TrackingService,
    deviceInfo: DeviceInfoProvider,
    gameInfo: GameInfoStore,
    retryPolicy: RetryPolicy
) : TrackingHub
