package io.liftoff.liftoffads

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The HTTP requests of the ads part.
 */
class HTTPClient {
    /**
     * Downloads [url] into the file at [path] on the calling thread; returns the bytes written.
     */
    fun downloadBlocking(url: URL, path: String): Long {
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Any status outside 2xx fails before the file at path is opened.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            // copyTo returns the number of bytes copied; an existing file at path is overwritten.
            return connection.inputStream.use { input ->
                File(path).outputStream().use { input.copyTo(it) }
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * One client for every caller; it holds no state.
         */
        val shared = HTTPClient()
    }
}
