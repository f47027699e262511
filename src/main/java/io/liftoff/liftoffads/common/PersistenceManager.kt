package io.liftoff.liftoffads.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import io.liftoff.liftoffads.HTTPClient
import io.liftoff.liftoffads.with
import io.liftoff.liftoffads.utils.EnvUtils
import io.liftoff.liftoffads.utils.newThreadPoolExecutor
import io.liftoff.proto.HawkerOuterClass.SDKError
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Amount of space required for ad session to run.
 */
private const val MINIMUM_SPACE_REQUIRED_BYTES = 20 * 1024 * 1024

/**
 * Amount of space that should be maximum used during ad session.
 */
private const val MAXIMUM_ALLOWED_SPACE_BYTES = 100 * 1024 * 1024

/**
 * Liftoff directory name.
 */
private const val LIFTOFF_DIR = "liftoff"

/**
 * Main class for persistence of an ad session.
 *
 * @param context Application context
 */
internal class PersistenceManager(context: Context) {
    /**
     * Root for all ad directories; resetLiftoffDirectory deletes and recreates it, and the space
     * checks measure it.
     */
    private val liftoffDirectory: File = File(context.applicationInfo.dataDir, LIFTOFF_DIR)
    private val executor: ExecutorService = newThreadPoolExecutor()
    /**
     * Callbacks are always posted to the main looper, never run on the worker thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    // HashMap to keep track of all the asset futures. Key is adId, value is a list of jobs.
    private val inProgressRequests: HashMap<String, List<Future<*>>> =
        HashMap<String, List<Future<*>>>()

    /**
     * Preload the asset.
     *
     * @param id Id of ad.
     * @param url URL to download.
     * @param callback Block called with Result containing DownloadMetadata if successful.
     */
    fun preloadAsset(id: String, url: URL, callback: (Result<DownloadMetadata>) -> Unit) {
        val startRequestTime = System.currentTimeMillis()
        val urlString = url.toString()
        // The file path is worked out on the calling thread, so serveAsset later derives the same
        // path from the same URL string.
        val file = newAssetFile(id, urlString)
        val adDirectory = getAdDirectory(id)

        val future = executor.submit(Runnable {
            // Any exception, including the space checks, ends up as a failed Result rather than
            // escaping the executor.
            val result = runCatching {
                // Check if there is enough or more than allowed space used.
                checkSpaceAvailable()

                try {
                    // Create ad directory if it doesn't exist.
                    if (!adDirectory.exists() && !adDirectory.mkdirs()) {
                        throw IOException("Could not create ad directory.")
                    }
                    // Attempt to download to specified file.
                    val bytesDownloaded = HTTPClient.shared.downloadBlocking(url, file.canonicalPath)

                    // Ensure file exists
                    if (!file.exists()) {
                        throw IOException("File does not exist after download.")
                    }

                    DownloadMetadata(
                        urlString = urlString,
                        bytes = bytesDownloaded,
                        downloadDurationMS = System.currentTimeMillis() - startRequestTime
                    )
                } catch (e: Exception) {
                    // Wraps both directory and download failures with the URL so the callback can
                    // report which asset failed.
                    throw with(
                        SDKError.Reason.PRELOAD_ASSET_FAILED_TO_DOWNLOAD,
                        urlString,
                        e
                    )
                }
            }

            handler.post { callback(result) }
        })

        // Not synchronized, so this map must only be touched from one thread; the worker never
        // reads it. The future is appended, so one id can hold several downloads.
        inProgressRequests[id] = (inProgressRequests[id] ?: arrayListOf()) + future
    }

    /**
     * Resets the root ad directory.
     *
     * @param callback Results returned through the handler.
     */
    internal fun resetLiftoffDirectory(callback: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = runCatching {
                // Short-circuits, so mkdir runs only after a successful delete. Deleting a
                // directory that does not exist counts as success, so a first run still creates
                // it.
                if (!liftoffDirectory.deleteRecursively() || !liftoffDirectory.mkdir()) {
                    throw IOException("Did not successfully reset directory: $liftoffDirectory.")
                }
            }
            handler.post { callback(result) }
        }
    }

    /**
     * Checks if there is enough or more than allowed space used. If not, throws exception.
     */
    private fun checkSpaceAvailable() {
        val stat = StatFs(liftoffDirectory.path)
        // Free bytes available to the app, e.g. 4096-byte blocks times 5120 free blocks is 20 MiB,
        // just enough to pass.
        val availableSpaceBytes = stat.blockSizeLong * stat.availableBlocksLong
        if (availableSpaceBytes < MINIMUM_SPACE_REQUIRED_BYTES) {
            throw with(
                SDKError.Reason.PRELOAD_ASSET_FAILED_INSUFFICIENT_SPACE,
                "Insufficient space, " +
                        "Available: $availableSpaceBytes, Required: $MINIMUM_SPACE_REQUIRED_BYTES"
            )
        }

        val currentDirectorySize = EnvUtils.getDirectorySize(liftoffDirectory)
        // Only the size before this download is checked, so a single large asset can still push
        // the directory past 100 MiB.
        if (currentDirectorySize > MAXIMUM_ALLOWED_SPACE_BYTES) {
            throw with(
                SDKError.Reason.PRELOAD_ASSET_FAILED_MAX_SPACE_EXCEEDED,
                "Current directory size: $currentDirectorySize, " +
                        "Max allowed: $MAXIMUM_ALLOWED_SPACE_BYTES"
            )
        }
    }

    /**
     * Get file directory for ad with given id.
     *
     * @param id Id used to determine file directory.
     * @return File directory for ad,
     */
    private fun getAdDirectory(id: String): File {
        return File(liftoffDirectory, id)
    }


    /**
     * Given id and url string returns appropriate asset file.
     *
     * @param id  Id used to determine file directory.
     * @param urlString URL to gain asset name.
     * @return The asset file derived from inputs.
     */
    private fun newAssetFile(id: String, urlString: String): File {
        // Uses the text after the last slash as the file name; with no slash, lastIndexOf gives
        // -1, so the whole string is used. Two URLs with the same last segment share one file for
        // an ad.
        val lastComponentIndex = urlString.lastIndexOf("/") + 1
        val lastComponent = urlString.substring(lastComponentIndex)
        return File(getAdDirectory(id), lastComponent)
    }

    /**
     * Given an id and URL, if asset exists, returns WebResourceResponse with filestream.
     *
     * @param id Id of ad.
     * @param urlString URL string for response.
     * @return WebResourceResponse if asset file exists otherwise returns null.
     */
    fun serveAsset(id: String, urlString: String): WebResourceResponse? {
        val assetFile = newAssetFile(id, urlString)
        if (!assetFile.isFile) {
            return null
        }
        // With no known extension the MIME type is null, and the response carries a null MIME type
        // and encoding.
        val extName = MimeTypeMap.getFileExtensionFromUrl(urlString)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extName)
        // The WebView owns and closes this stream.
        return WebResourceResponse(mimeType, null, BufferedInputStream(assetFile.inputStream()))
    }

    /**
     * Cancels all outstanding requests for ad with given id.
     *
     * @param id Id of the ad to cancel all preload requests for.
     */
    fun cancelAdPreloadRequests(id: String) {
        inProgressRequests[id]?.forEach {
            // Only running or queued jobs are cancelled; cancel(true) interrupts a download
            // already in progress.
            if (!it.isDone && !it.isCancelled) {
                try {
                    it.cancel(true)
                } catch (e: Exception) {
                    // Nothing to be done.
                }
            }
        }
        // Entries are only dropped here, so ids never cancelled stay in the map with finished
        // futures.
        inProgressRequests.remove(id)
    }

    /**
     * Deletes the ad directory and its contents including any from previous sessions.
     *
     * @param id Id of ad.
     * @param callback Block called with Result containing Unit if successful.
     */
    fun deleteAdDirectory(id: String, callback: (Result<Unit>) -> Unit) {
        val directory = getAdDirectory(id)
        executor.execute {
            val result = runCatching {
                // A missing directory counts as success.
                if (directory.exists() && !directory.deleteRecursively()) {
                    throw IOException("Could not delete preloaded assets: $directory.")
                }
            }
            handler.post { callback(result) }
        }
    }
}
