/*
 * Robolectric tests of MediationSdkImpl. The first test checks that configuration is stored: the
 * game id, the hostnames, the retry count and the load limits, including the null and zero cases.
 * The ANR tests run end to end, with a local HTTPS server standing in as the diagnostics host.
 * With reporting on they expect exactly one report, and with it off they expect none.
 */
package com.unity3d.mediation

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.retrymanager.RetryPolicy
import host.withProcessLifecycle
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class MediationSdkImplTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own SDK.
     */
    private val sdk = MediationSdkImpl(RuntimeEnvironment.getApplication())

    /**
     * Only the diagnostics hostname varies, because the ANR tests point it at the local server.
     */
    private fun hostNames(diagnostics: String) = Sdk.HostNames.newBuilder().setS2SHostname("s2s.test")
        .setTrackingHostname("tracking.test").setDiagnosticEventHostname(diagnostics).build()

    /**
     * Retries stay at 4 and the ANR monitor stays enabled, so the two ANR tests differ only in
     * whether reporting is on.
     */
    private fun configuration(maxAttempts: Int, timeframe: Long, anr: Boolean = false) =
        Sdk.InitializationResponse.SdkConfiguration.newBuilder().setHttpMaxNumRetries(4)
            .setMaximumLoadAttemptsPerAdUnitIdCount(maxAttempts)
            .setMaximumLoadAttemptsTimeframeInMilliseconds(timeframe)
            .setAnrMonitorEnabled(true).setAnrReportingEnabled(anr).build()

    @Test
    fun storesGameIdHostnamesAndLimits() {
        sdk.setGameId(InitializationConfiguration(gameId = "game-1"))
        assertEquals("game-1", sdk.gameInfo.gameId.get())

        sdk.applyConfiguration(hostNames("diagnostics.test"), configuration(maxAttempts = 5, timeframe = 1000L))
        // MediationSdk does not expose the hostnames, so the private field is read by reflection.
        val hostnames = sdk.javaClass.getDeclaredField("hostnames")
            .apply { isAccessible = true }.get(sdk) as HostnameRegistry
        assertEquals("s2s.test", hostnames.hostnameMap[HostTypes.HostType.S2S])
        // maxRetries lives in a companion object, so the 4 set here persists for later tests in
        // the same JVM.
        assertEquals(4, RetryPolicy.maxRetries)
        assertEquals(5, sdk.loadLimits.maxLoadAttempts.get())
        assertEquals(1000L, sdk.loadLimits.loadAttemptsTimeframe.get())

        // A null configuration changes only the hostnames; zeros fall back to the defaults.
        sdk.applyConfiguration(hostNames("other.test"), null)
        assertEquals("other.test", hostnames.hostnameMap[HostTypes.HostType.DIAGNOSTICS])
        assertEquals(5, sdk.loadLimits.maxLoadAttempts.get())
        sdk.applyConfiguration(hostNames("diagnostics.test"), configuration(maxAttempts = 0, timeframe = 0L))
        // Zero is not stored as a limit; the values fall back to LoadLimitsImpl's initial 3 and
        // 30000 ms.
        assertEquals(3, sdk.loadLimits.maxLoadAttempts.get())
        assertEquals(30000L, sdk.loadLimits.loadAttemptsTimeframe.get())
    }

    /**
     * Holds the main thread past the ANR timeout, with a local HTTPS server as the diagnostics
     * host, and returns what reached it.
     */
    private fun reportsOfStalledMainThread(anrReporting: Boolean): List<String> {
        // The certificate is self-signed for localhost, and port 0 lets the system pick a free
        // port.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        val received = LinkedBlockingQueue<String>()
        server.createContext("/") { exchange ->
            received.add(exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        // This replaces the process-wide default, so EventSenderImpl's HTTPS connection trusts the
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
                .sslSocketFactory()
        )
        try {
            return withProcessLifecycle {
                sdk.setGameId(InitializationConfiguration(gameId = "game-anr"))
                sdk.applyConfiguration(
                    hostNames("localhost:${server.address.port}"),
                    configuration(maxAttempts = 1, timeframe = 1L, anr = anrReporting)
                )
                // Under Robolectric the test thread is the main looper's thread, so sleeping here
                // keeps the monitor's tick from running. Twelve seconds spans more than two
                // default AnrConfig timeouts, which leaves room for a duplicate report to arrive.
                Thread.sleep(12_000)
                // This waits up to 2 s for a first body, then drains anything else without
                // waiting; generateSequence stops at the first null.
                listOfNotNull(received.poll(2, TimeUnit.SECONDS))
                    .plus(generateSequence { received.poll() })
            }
        } finally {
            // Zero stops the server immediately.
            server.stop(0)
        }
    }

    @Test
    fun reportsAStalledMainThreadOnce() {
        val reports = reportsOfStalledMainThread(anrReporting = true)
        // The reported flag in AnrMonitor.watch should keep a continuing stall down to one report.
        assertEquals(1, reports.size)
        // The trace names this helper because the main thread is still sleeping inside it, and the
        // game id comes from setGameId.
        assertTrue(reports[0], reports[0].contains("game-anr") && reports[0].contains("reportsOfStalledMainThread"))
    }

    @Test
    fun sendsNothingWhenAnrReportingIsDisabled() {
        // firstOrNull is null only when no body arrived.
        assertNull(reportsOfStalledMainThread(anrReporting = false).firstOrNull())
    }
}
