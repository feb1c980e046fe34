/*
 * Exposes the curl tool to an MCP server. toolSpecification declares the input schema and routes
 * each call to handleCall, which checks the arguments, sends the request on the shared HttpClient
 * and wraps the response. The result carries the status, headers and body both as JSON text and as
 * structured content. An exception from the argument checks or from sending becomes an error
 * result carrying its message.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import application.mcp.server.typedProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.CallToolResult
import io.modelcontextprotocol.spec.McpSchema.Tool
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * MCP tool "curl": sends one HTTP request, for example to a mock started with start_mock_server,
 * and returns the response status, headers and body. Bad arguments and connection failures come
 * back as error results.
 */
class CurlTools(
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    private val mapper = ObjectMapper()

    fun toolSpecification(): SyncToolSpecification =
        SyncToolSpecification.builder()
            .tool(
                Tool.builder()
                    .name("curl")
                    .description("Send an HTTP request, like curl, and return the response status, headers and body.")
                    .inputSchema(
                        toolSchema(
                            properties = mapOf(
                                "url" to stringProperty("Absolute http or https URL, e.g. http://localhost:9000/products/1"),
                                "method" to stringProperty("HTTP method. Default: GET."),
                                "headers" to typedProperty("object", "Request headers as name-value pairs."),
                                "body" to stringProperty("Optional request body."),
                            ),
                            required = listOf("url"),
                        ),
                    ).build(),
            ).callHandler { _, request -> handleCall(request) }
            .build()

    private fun handleCall(request: CallToolRequest): CallToolResult {
        val arguments = request.arguments().orEmpty()
        return try {
            // A missing or non-string url fails here, and a malformed one makes the URI
            // constructor throw; both end in the catch below.
            val uri = URI(requireNotNull(arguments["url"] as? String) { "url must be a string." })
            // A relative URL has a null scheme and is rejected, as are other schemes such as ftp.
            require(uri.scheme == "http" || uri.scheme == "https") { "url must be an absolute http or https URL." }
            // A blank or absent method becomes GET, and "post" becomes POST.
            val method = (arguments["method"] as? String)?.takeIf(String::isNotBlank)?.uppercase() ?: "GET"
            val body = arguments["body"] as? String
            // Each request may take 30 seconds, on top of the client's 10-second connect timeout.
            // Without a body, the method is sent with an empty body.
            val builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            (arguments["headers"] as? Map<*, *>)?.forEach { (name, value) -> builder.header(name.toString(), value.toString()) }

            val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
            // Repeated header values are joined, so two Set-Cookie values become one string
            // separated by a comma and a space.
            val structured = mapOf(
                "status" to response.statusCode(),
                "headers" to response.headers().map().mapValues { it.value.joinToString(", ") },
                "body" to response.body(),
            )
            CallToolResult.builder()
                .addTextContent(mapper.writeValueAsString(structured))
                .structuredContent(structured)
                .isError(false)
                .build()
        } catch (e: Exception) {
            // Falls back to the exception class name when the exception has no message.
            CallToolResult.builder()
                .addTextContent("Request failed: ${e.message ?: e::class.simpleName}")
                .isError(true)
                .build()
        }
    }
}
