package com.unity3d.mediation.tracking

import java.net.HttpURLConnection
import java.net.URL

/** Sends events to the SDK's servers. */
interface EventSender {
    /**
     * POSTs the JSON [body] to [url].
     */
    fun send(url: String, body: String)
}

/** Sends each event as one HTTP POST; a failed one is dropped. */
class EventSenderImpl : EventSender {
    override fun send(url: String, body: String) {
        // Any failure, such as a malformed URL or a refused connection, is swallowed, and the
        // caller gets no sign of it.
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading the response code completes the request; its value is not checked.
                connection.responseCode
            } finally {
                // Runs even when the write fails, so no connection is left open.
                connection.disconnect()
            }
        }
    }
}
