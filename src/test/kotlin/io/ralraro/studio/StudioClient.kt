package io.ralraro.studio

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/** Plain HTTP calls to a Studio (or a mock/proxy it started) on loopback. */
internal object StudioClient {
    private val mapper = ObjectMapper()

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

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
