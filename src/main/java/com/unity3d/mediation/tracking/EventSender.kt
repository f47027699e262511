package com.unity3d.mediation.tracking

import java.net.HttpURLConnection
import java.net.URL

/** Sends events to the SDK's servers. */
interface EventSender {
    /**
     * POSTs the JSON [body] to [url]; true when the server accepted it.
     */
    fun send(url: String, body: String): Boolean
}

/** Sends each event as one HTTP POST. */
class EventSenderImpl : EventSender {
    override fun send(url: String, body: String): Boolean = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}
