package com.unity3d.mediation.s2s

import com.unity3d.mediation.HostnameRegistry
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationRequester
import com.unity3d.mediation.retrymanager.RetryPolicy
import com.unity3d.mediation.tracking.EventSender

/** Server-to-server calls. */
interface S2SService

/** Makes server-to-server calls to the S2S host. */
class S2SServiceImpl(
    gameInfo: GameInfoStore,
    hostnames: HostnameRegistry,
    instantiationRequester: InstantiationRequester,
    eventSender: EventSender,
    retryPolicy: RetryPolicy
) : S2SService
