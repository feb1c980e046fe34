/*
 * Finds operations, responses and response schemas in the semantic model and pairs each with its
 * source location for use by lint rules. The find methods chain: an operation is matched, its
 * first non-null 2xx response is picked, and that response's first media type gives the schema.
 * The collect methods instead gather every 4xx and 5xx response and its schema across all
 * operations, dropping duplicates by location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.entries.OperationEntry
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.responses.ApiResponse

internal object ResponseSchemaFinder {
    /**
     * Returns the 2xx response rather than the operation, and null when no GET matches or the
     * first matching GET has no usable 2xx response; later matches are not tried.
     */
    fun findGetOperation(context: LintContext, path: String): LocatedResponse? {
        return context.semanticModel.operations()
            .firstOrNull { operation ->
                operation.method == PathItem.HttpMethod.GET && operation.path.trimEnd('/').endsWith(path)
            }
            ?.let(::find2xxResponse)
    }

    fun findGetResponseSchema(context: LintContext, path: String): LocatedInlineSchema? {
        val response = findGetOperation(context, path) ?: return null
        return response.response.toSchemaRef(response.location)
    }

    // Uses the schema of the first media type declared in the response content.
    fun ApiResponse.toSchemaRef(location: SourceLocation): LocatedInlineSchema? {
        val contentByType = this.content.orEmpty()
        // Only the first key is used; when its media type or schema is null the result is null
        // even if a later media type has a schema.
        val mediaTypeKey = contentByType.keys.firstOrNull() ?: return null
        val mediaType: MediaType = contentByType[mediaTypeKey] ?: return null
        val schema = mediaType.schema ?: return null
        // The pointer extends the response location with content, the media type key and schema,
        // e.g. responses/200 then content/application/json/schema.
        return LocatedInlineSchema(schema, location.child("content").child(mediaTypeKey).child("schema"))
    }

    fun collectErrorResponses(context: LintContext): List<LocatedResponse> {
        // Statuses are matched by first character, so 404, 500 and 4XX are all included, while
        // default and 2xx are not; null responses are dropped.
        return context.semanticModel.operations().flatMap { operation ->
            operation.operation.responses.orEmpty().mapNotNull { (status, response) ->
                response?.takeIf { status.startsWith("4") || status.startsWith("5") }
                    ?.let { LocatedResponse(it, operation.location.child("responses").child(status)) }
            }
        }
    }

    fun collectErrorSchemas(context: LintContext): List<LocatedInlineSchema> {
        return collectErrorResponses(context)
            .mapNotNull { it.response.toSchemaRef(it.location) }
            .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
    }

    fun find2xxResponse(operation: OperationEntry): LocatedResponse? {
        // Entries are scanned in the responses map's iteration order, so the first listed 2xx code
        // with a non-null response wins, not the lowest one.
        return operation.operation.responses.orEmpty()
            .entries
            .firstOrNull { (status, response) -> status.startsWith("2") && response != null }
            ?.let { statusResponse ->
                LocatedResponse(
                    response = requireNotNull(statusResponse.value),
                    location = operation.location.child("responses").child(statusResponse.key),
                )
            }
    }
}
