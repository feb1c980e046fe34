/*
 * Answers GET requests for the GraphiQL page that is packaged on the classpath. The index path,
 * with or without a trailing slash, returns index.html, where the server host is put in place of
 * the {{baseUrl}} placeholder. Other paths under the prefix return the matching classpath file,
 * with a content type chosen from its extension. Any other .png request gets a 404. Every
 * remaining request returns null, which leaves it for other handlers.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler

/**
 * Request handler that serves the GraphiQL index page and its static resources.
 */
class GraphiQLIndexHandler(private val serverHost: String) : RequestHandler {
    private val graphiqlPaths = listOf(
        "/_ralraro/graphiql",
        "/_ralraro/graphiql/"
    )

    override val name: String
        get() = "GraphiQL Index Page"

    /**
     * Returning null means this handler does not take the request. Non-GET methods always fall
     * through this way.
     */
    override fun handleRequest(httpRequest: HttpRequest, baseUrl: String): HttpStubResponse? {
        if (httpRequest.method != "GET") return null

        // The exact index paths are checked before the prefix match, because
        // "/_ralraro/graphiql/" would otherwise become an empty resource path.
        if (isGraphiQLPath(httpRequest)) {
            return serveGraphiQLIndex()
        }

        val requestPath = httpRequest.path ?: ""
        if (requestPath.startsWith("/_ralraro/graphiql/")) {
            return serveGraphiQLStaticResource(requestPath)
        }

        val path = httpRequest.path ?: ""
        // This matches a .png path anywhere, not only under the GraphiQL prefix, and answers it
        // with a 404 instead of passing it on.
        if (path.endsWith(".png")) return HttpStubResponse(HttpResponse(404, StringValue("Not found")))

        return null
    }

    private fun isGraphiQLPath(httpRequest: HttpRequest): Boolean {
        return graphiqlPaths.contains(httpRequest.path)
    }

    private fun serveGraphiQLIndex(): HttpStubResponse {
        // The leading slash makes this an absolute classpath path, resolved through GraphQLStub's
        // class.
        val inputStream = GraphQLStub::class.java.getResourceAsStream("/graphiql/index.html")

        return if (inputStream != null) {
            val content = inputStream.bufferedReader().use { it.readText() }
            val host = serverHost.replace("0.0.0.0", "localhost")
            val modifiedContent = content.replace("{{baseUrl}}", "$host")
            HttpStubResponse(
                HttpResponse(
                    status = 200,
                    headers = mapOf("Content-Type" to "text/html; charset=utf-8"),
                    body = StringValue(modifiedContent)
                )
            )
        } else {
            // A missing index resource gives a 404 rather than an exception.
            HttpStubResponse(HttpResponse(404, StringValue("Could not load GraphiQL page")))
        }
    }

    private fun serveGraphiQLStaticResource(requestPath: String): HttpStubResponse {
        // Example: /_ralraro/graphiql/app.js loads /graphiql/app.js from the classpath.
        val resourcePath = requestPath.replace("/_ralraro/graphiql/", "")

        val inputStream = GraphQLStub::class.java.getResourceAsStream("/graphiql/$resourcePath")
            ?: return HttpStubResponse(HttpResponse(404, StringValue("Resource not found: $resourcePath")))

        val content = inputStream.bufferedReader().use { it.readText() }
        // Only .js and .css get their own types. Every other file is served as text/plain.
        val contentType = when {
            resourcePath.endsWith(".js") -> "application/javascript"
            resourcePath.endsWith(".css") -> "text/css"
            else -> "text/plain"
        }

        return HttpStubResponse(
            HttpResponse(
                status = 200,
                headers = mapOf("Content-Type" to "$contentType; charset=utf-8"),
                body = StringValue(content)
            )
        )
    }
}
