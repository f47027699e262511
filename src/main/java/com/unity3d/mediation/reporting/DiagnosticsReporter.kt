package com.unity3d.mediation.reporting

import com.unity3d.mediation.HostTypes
import com.unity3d.mediation.HostnameRegistry
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationRequester
import com.unity3d.mediation.tracking.EventSender
import org.json.JSONObject

/**
 * Sends diagnostic events to the DIAGNOSTICS host.
 */
open class DiagnosticsReporter(
    private val hostnames: HostnameRegistry,
    private val gameInfo: GameInfoStore,
    private val eventSender: EventSender,
    instantiationRequester: InstantiationRequester,
    deviceInfo: DeviceInfoProvider
) {
    /**
     * Sends an event of [type] with the game id and [fields] as JSON.
     */
    fun sendDiagnosticEvent(type: String, fields: Map<String, String>) {
        // Fields go in first, so a field named type or gameId is overwritten; a null game id
        // leaves the gameId key out.
        val event = JSONObject(fields).put("type", type).put("gameId", gameInfo.gameId.get())
        // Read on every send, so a later configuration moves the events that follow.
        val hostname = hostnames.hostnameMap[HostTypes.HostType.DIAGNOSTICS]
        eventSender.send(url = "https://$hostname/v1/diagnostics", body = event.toString())
    }
}

/**
 * Reports ANRs as diagnostic events, only when [anrReportingEnabled].
 */
class AnrReporting(
    private val anrReportingEnabled: Boolean,
    hostnames: HostnameRegistry,
    gameInfo: GameInfoStore,
    eventSender: EventSender,
    instantiationRequester: InstantiationRequester,
    deviceInfo: DeviceInfoProvider
) : DiagnosticsReporter(hostnames, gameInfo, eventSender, instantiationRequester, deviceInfo) {
    /**
     * Reports a stalled main thread with its [state] and stack [trace].
     */
    fun report(trace: String, state: String) {
        // The flag is fixed at construction; while it is false, nothing is sent, though the
        // monitor may still call this.
        if (anrReportingEnabled) {
            sendDiagnosticEvent(type = "ANR", fields = mapOf("state" to state, "trace" to trace))
        }
    }
}
