package com.unity3d.mediation

import java.util.concurrent.ConcurrentHashMap

/**
 * The server hostname of each host type, as the last configuration gave it.
 */
class HostnameRegistry {
    /**
     * A host type that no configuration has named is absent from the map, so a lookup returns
     * null.
     */
    val hostnameMap = ConcurrentHashMap<HostTypes.HostType, String>()
}

/**
 * The servers that the SDK talks to.
 */
object HostTypes {
    enum class HostType { INSTANTIATION, TRACKING, DIAGNOSTICS, S2S }
}
