package com.unity3d.mediation.instantiationservice

import com.unity3d.mediation.ListenerRegistry

/**
 * Requests the SDK's instantiation from the INSTANTIATION host.
 */
class InstantiationRequester(listeners: ListenerRegistry)
