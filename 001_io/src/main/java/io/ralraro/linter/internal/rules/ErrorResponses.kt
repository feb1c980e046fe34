package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.engine.tree.LocatedSchema
import io.ralraro.linter.internal.engine.tree.ResponseEntry
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

/**
 * Responses of every operation whose status code is a 4xx or 5xx code or range ("404", "4XX").
 */
internal fun collectErrorResponses(lintContext: LintContext): List<ResponseEntry> =
    SchemaCollector.collectResponses(lintContext.semanticModel)
        .filter { it.statusCode.startsWith("4") || it.statusCode.startsWith("5") }

/**
 * The schema of the first media type of the response that declares one, located under
 * `content/<media type>/schema`. A schema given as a `$ref` yields null, since its properties are
 * only known at the referenced component.
 */
internal fun toSchemaRef(response: ApiResponse, location: SourceLocation): LocatedSchema? {
    val (mediaTypeName, mediaType) = response.content.orEmpty().entries.firstOrNull { it.value.schema != null } ?: return null
    val schema = mediaType.schema ?: return null
    if (schema.`$ref` != null) return null
    return LocatedSchema(schema, location.child("content").child(mediaTypeName).child("schema"))
}
