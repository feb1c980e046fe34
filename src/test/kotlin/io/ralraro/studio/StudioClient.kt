package io.ralraro.studio

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.setupStudio
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/** Studio on loopback, and plain HTTP calls to it (or to a mock or proxy it started). */
internal object StudioClient {
    private val mapper = ObjectMapper()

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Runs [block] against Studio (setupStudio) serving [workspace] on loopback; its sessions are closed after. */
    fun withStudio(workspace: File, block: (base: String) -> Unit) {
        val port = freePort()
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") { setupStudio(workspace, StudioSettings, null) }.start()
        try {
            block("http://127.0.0.1:$port")
        } finally {
            StudioServices.shutdown()
            server.stop(0, 1000)
        }
    }

    /** A GET connection to [url] that does not follow redirects. */
    fun open(url: String): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 5000
            readTimeout = 5000
        }

    /** Sends [body] (as JSON unless it is a String) and returns the status and the body text. */
    fun call(method: String, url: String, body: Any? = null): Pair<Int, String> {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 30000
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(if (body is String) body.toByteArray() else mapper.writeValueAsBytes(body)) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    fun json(text: String): JsonNode = mapper.readTree(text)
}
