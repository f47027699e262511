/*
 * Robolectric tests for PersistenceManager, which downloads an ad's assets into a directory per ad
 * under the app's liftoff directory, serves them back, and deletes them. Downloads come from a
 * local HttpServer that returns a fixed 3000-byte image for .png paths and 404 otherwise. Paths
 * under /slow/ are held until the slowAnswer latch is released. The manager's callbacks arrive on
 * the main looper, so await polls while idling that looper. ShadowStatFs supplies the free-space
 * figures that the manager's space checks read.
 */
package io.liftoff.liftoffads.common

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.liftoff.liftoffads.SDKException
import io.liftoff.proto.HawkerOuterClass.SDKError.Reason
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PersistenceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val liftoffDirectory = File(app.applicationInfo.dataDir, "liftoff")
    private val manager = PersistenceManager(app)
    /**
     * Bytes 0..255 repeat across the array, so a truncated or reordered copy fails the content
     * comparison.
     */
    private val image = ByteArray(3000) { it.toByte() }
    /**
     * Stays closed until the cancellation test counts it down, which holds every /slow/ request
     * open.
     */
    private val slowAnswer = CountDownLatch(1)

    /** A local server standing in for the ad asset host. */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/slow/")) slowAnswer.await()
            val body = image.takeIf { exchange.requestURI.path.endsWith(".png") }
            // A length of -1 tells HttpServer that a 404 has no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    init {
        // 40 MiB free where the assets are kept.
        ShadowStatFs.registerStats(liftoffDirectory, 10240, 10240, 10240)
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = URL("http://localhost:${server.address.port}$path")

    /** Waits for the callback that the main thread is given. */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        while (result == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    private fun preload(id: String, path: String) =
        await<DownloadMetadata> { manager.preloadAsset(id, url(path), it) }

    /**
     * Fails the test with a cast error if the result succeeded or failed with something other than
     * an SDKException.
     */
    private fun reason(result: Result<*>) = (result.exceptionOrNull() as SDKException).error.reason

    @Test
    fun preloadsAndServesAnAsset() {
        val metadata = preload("ad1", "/assets/image.png").getOrThrow()
        assertEquals(url("/assets/image.png").toString(), metadata.urlString)
        assertEquals(3000L, metadata.bytes)
        assertArrayEquals(image, File(liftoffDirectory, "ad1/image.png").readBytes())

        // The asset is matched by file name alone, so a different host still finds image.png; an
        // unknown name or a URL with no file name gives null.
        val response = manager.serveAsset("ad1", "http://elsewhere/image.png")!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(image, response.data.readBytes())
        assertNull(manager.serveAsset("ad1", "http://elsewhere/other.png"))
        assertNull(manager.serveAsset("ad1", "http://elsewhere/"))
    }

    @Test
    fun failsWithTheReasonOfTheFailure() {
        // The .json path gets a 404 from the server.
        assertEquals(Reason.PRELOAD_ASSET_FAILED_TO_DOWNLOAD, reason(preload("ad1", "/assets/missing.json")))

        File(liftoffDirectory, "old").mkdirs()
        // A 101 MiB file in another ad's directory pushes the liftoff directory over the manager's
        // space limit.
        RandomAccessFile(File(liftoffDirectory, "old/video.mp4"), "rw").use { it.setLength(101L * 1024 * 1024) }
        assertEquals(Reason.PRELOAD_ASSET_FAILED_MAX_SPACE_EXCEEDED, reason(preload("ad1", "/assets/image.png")))

        // Cutting the available blocks to 5119 makes the free-space check fail; this reason is
        // expected even though the large old file is still there.
        ShadowStatFs.registerStats(liftoffDirectory, 10240, 5119, 5119)
        assertEquals(Reason.PRELOAD_ASSET_FAILED_INSUFFICIENT_SPACE, reason(preload("ad1", "/assets/image.png")))
    }

    @Test
    fun cancelsAnAdsQueuedPreloads() {
        var cancelledCalledBack = false
        // One held request per processor is meant to occupy the download workers, so that ad2's
        // request stays queued behind them.
        repeat(Runtime.getRuntime().availableProcessors()) { manager.preloadAsset("ad1", url("/slow/$it.png")) {} }
        manager.preloadAsset("ad2", url("/assets/image.png")) { cancelledCalledBack = true }
        // Cancelled while still queued, so its callback must never run and its directory is never
        // created.
        manager.cancelAdPreloadRequests("ad2")
        slowAnswer.countDown()
        // Once the latch opens, this later download completes only after the queue has moved past
        // ad2, so the checks below run after ad2's turn would have come.
        preload("ad1", "/assets/last.png").getOrThrow()
        assertFalse(cancelledCalledBack)
        assertFalse(File(liftoffDirectory, "ad2").exists())
    }

    @Test
    fun deletesAnAdsDirectoryAndResetsTheRoot() {
        File(liftoffDirectory, "ad1/a").mkdirs()
        File(liftoffDirectory, "ad2").mkdirs()
        // getOrThrow makes a failed deletion fail the test.
        await<Unit> { manager.deleteAdDirectory("ad1", it) }.getOrThrow()
        assertFalse(File(liftoffDirectory, "ad1").exists())
        assertTrue(File(liftoffDirectory, "ad2").exists())

        await<Unit> { manager.resetLiftoffDirectory(it) }.getOrThrow()
        // A non-null, empty listing shows that the reset emptied the root directory but kept it.
        assertEquals(listOf<String>(), liftoffDirectory.list()!!.toList())
    }
}
