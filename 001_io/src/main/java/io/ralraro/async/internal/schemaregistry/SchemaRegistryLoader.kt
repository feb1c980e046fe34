/*
 * Fetches a schema document over HTTP GET and returns the response body as text. It first replaces
 * the placeholder in the given URL with the configured registry URL. The call blocks the current
 * thread through runBlocking and creates and closes a new CIO client each time. Basic
 * authentication is added only when both username and password are set. Any failure inside the
 * request is logged and rethrown as a ContractException that wraps the cause.
 */
package io.ralraro.async.internal.schemaregistry

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.core.pattern.ContractException
import java.util.Base64
import kotlinx.coroutines.runBlocking

internal object SchemaRegistryLoader {
    const val SCHEMA_REGISTRY_URL_PLACEHOLDER = "<SCHEMA_REGISTRY_URL>"

    fun fetchSchema(
        schemaUrl: String,
        config: SchemaRegistryProps,
    ): String {
        // This check sits outside the try, so a missing URL throws directly without the error log
        // or the wrapping below.
        val schemaRegistryUrl: String = config.url ?: throw ContractException("Schema registry URL is not provided in the Ralraro configuration file.")
        // Every occurrence of the placeholder is replaced. A schemaUrl without the placeholder is
        // used unchanged.
        val outputUrl: String = schemaUrl.replace(SCHEMA_REGISTRY_URL_PLACEHOLDER, schemaRegistryUrl)
        try {
            return runBlocking {
                HttpClient(CIO).use { client ->
                    consoleLogWithTag("Retrieving the schema from '$outputUrl'...")
                    val requestBuilder = HttpRequestBuilder().apply {
                        url(outputUrl)
                        if (config.username != null && config.password != null) {
                            val credentials = "${config.username}:${config.password}"
                            val basicAuth =
                                "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())
                            headers.set("Authorization", basicAuth)
                        }
                        method = HttpMethod.Get
                    }
                    HttpStatement(requestBuilder, client).execute().bodyAsText()
                }
            }.apply {
                // apply runs after runBlocking returns, so the success log appears only once the
                // body has been read.
                consoleLogWithTag("Retrieved schema successfully from '$outputUrl'")
            }
        } catch (e: Throwable) {
            val errorMessage = "Some error occurred while retrieving schema from '$outputUrl': ${e.message.orEmpty()}"
            consoleLogWithTag(errorMessage)
            throw ContractException(errorMessage, exceptionCause = e)
        }
    }
}
