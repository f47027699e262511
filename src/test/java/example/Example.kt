/*
 * Shows an app's use of the library. It creates and registers an SDK instance, configures it, and
 * prints the game id and the hostnames. It then attaches a unified banner and drives the banner's
 * bridge by hand, the way the ad's script would, and prints the banner's events and state.
 */
package example

import android.os.Looper
import com.unity3d.mediation.HostnameRegistry
import com.unity3d.mediation.InitializationConfiguration
import com.unity3d.mediation.MediationSdkImpl
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import host.withProcessLifecycle
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.banners.UnifiedBannerView
import io.liftoff.liftoffads.common.BRIDGE_NAME
import io.liftoff.liftoffads.common.HTMLView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An app's use of the library, with Robolectric as the Android host; run it with
 * `mvn -B -q test -Dtest=Example`. No JavaScript runs under Robolectric, so the example calls the
 * banner's bridge as the ad's script would.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = withProcessLifecycle { controller ->
        val sdk = MediationSdkImpl(controller.get().application)
        // This registers the example's instance as the SDK singleton.
        MediationSdkImpl.instance = sdk
        sdk.setGameId(InitializationConfiguration(gameId = "example-game"))
        // Only the retry count is set, so the load limits stay at their defaults.
        sdk.applyConfiguration(
            Sdk.HostNames.newBuilder()
                .setWaterfallInstantiationHostname("instantiation.example")
                .setTrackingHostname("tracking.example")
                .setDiagnosticEventHostname("diagnostics.example")
                .setS2SHostname("s2s.example")
                .build(),
            Sdk.InitializationResponse.SdkConfiguration.newBuilder().setHttpMaxNumRetries(2).build()
        )
        println("game id: ${sdk.gameInfo.gameId.get()}")
        // The SDK keeps its hostnames to itself.
        val hostnames = MediationSdkImpl::class.java.getDeclaredField("hostnames")
            .apply { isAccessible = true }.get(sdk) as HostnameRegistry
        // toSortedMap orders the entries by the enum's declaration order: INSTANTIATION, TRACKING,
        // DIAGNOSTICS, S2S.
        println("hostnames: ${hostnames.hostnameMap.toSortedMap()}")

        val banner = UnifiedBannerView(controller.get(), Ad(unifiedHTML = "<p>An ad</p><script>$BRIDGE_NAME.unifiedWrapperReady()</script>"), object : AdEventListener {
            override fun onAdEvent(event: AdEvent) {
                println("banner event: ${event.type}" + ((event as? AdMetricEvent)?.let { " ${it.metric.type} = ${it.metric.valueDouble}" } ?: ""))
            }
        })
        // Attaching the banner runs onAttachedToWindow, which sets adDisplayed and starts
        // following the process lifecycle.
        controller.get().setContentView(banner)
        // This relies on the banner's first child being its HTMLView.
        val bridge = shadowOf(banner.getChildAt(0) as HTMLView).getJavascriptInterface(BRIDGE_NAME) as HTMLView.Bridge
        bridge.unifiedWrapperReady()
        bridge.impression()
        // The name must match an SDKMetricType constant; otherwise valueOf throws
        // IllegalArgumentException.
        bridge.metric("UNKNOWN_METRIC", 42.0)
        // Each bridge call only posts to the main handler, so idling the looper delivers the calls
        // before the state is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("banner loaded: ${banner.adLoaded}, displayed: ${banner.adDisplayed}")
    }
}
