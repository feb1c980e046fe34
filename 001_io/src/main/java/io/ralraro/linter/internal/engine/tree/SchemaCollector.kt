/*
 * Walks a parsed OpenAPI document through OpenApiResolver to list schemas, responses, media types
 * and component names, each paired with a SourceLocation pointer. collectSchemas shares one
 * identity set and one result list across walk and walkContent, so the order of its top-level
 * loops fixes the output order. Request bodies and responses pass through componentName, which
 * decodes a "#/components/<section>/<name>" reference, and they are relocated to that component
 * when it exists. responses, componentKeys and componentNames only return what the function they
 * call returns.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.entries.OpenApiResolver
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Collects the schemas, responses and media types of a parsed document, each with the location
 * it was declared at. A `$ref` to a local component is followed once, so the entry points at the
 * component; schemas reached twice are listed once.
 */
internal object SchemaCollector {
    /**
     * This prefix is shared by relocated locations and by componentName, which requires a
     * reference to begin with it followed by the section.
     */
    private const val componentsPrefix = "#/components/"

    fun collect(model: OpenApiResolver): List<LocatedSchema> = collectSchemas(model)

    /**
     * Component schemas first, then the schemas of parameters, request bodies and responses, each
     * followed by the schemas nested in it (properties, items, compositions, not,
     * additionalProperties).
     */
    fun collectSchemas(model: OpenApiResolver): List<LocatedSchema> {
        val document = model.document
        // The set is identity-based: two distinct Schema objects are both walked even when equal,
        // and only the same object reached again is skipped, which also ends cycles of nested
        // schemas.
        val seen = Collections.newSetFromMap(IdentityHashMap<Schema<*>, Boolean>())
        val result = mutableListOf<LocatedSchema>()
        // Component schemas are walked first, so a schema object shared with an operation is
        // located under components rather than at the operation.
        document.openApi.components?.schemas.orEmpty().forEach { (name, schema) ->
            walk(schema, SourceLocation(document.source, "${componentsPrefix}schemas/${SourceLocation.escapePointerFragment(name)}"), seen, result)
        }
        // A parameter's schema is walked directly and its content per media type; either may be
        // absent.
        model.parameters().forEach { entry ->
            entry.parameter.schema?.let { walk(it, entry.location.child("schema"), seen, result) }
            walkContent(entry.parameter.content, entry.location.child("content"), seen, result)
        }
        // A request body that references a component is walked under the component's location. A
        // body used by several operations is walked once per operation, but its schema objects are
        // skipped after the first time.
        collectRequestBodies(model).forEach { (requestBody, location) ->
            walkContent(requestBody.content, location.child("content"), seen, result)
        }
        collectResponses(model).forEach { entry ->
            walkContent(entry.response.content, entry.location.child("content"), seen, result)
        }
        return result
    }

    /**
     * Every response of every operation, keyed by its status code as written. A local `$ref` is
     * followed to `components.responses`.
     */
    fun collectResponses(model: OpenApiResolver): List<ResponseEntry> {
        val document = model.document
        // Status codes keep their written form, e.g. "200", "4XX" or "default"; an operation
        // without responses contributes nothing.
        return model.operations().flatMap { operation ->
            operation.operation.responses.orEmpty().map { (statusCode, response) ->
                val declared = operation.location.child("responses").child(statusCode)
                // For "$ref: '#/components/responses/NotFound'" the entry gets that component and
                // the location "#/components/responses/NotFound"; otherwise it keeps the
                // operation's response and location.
                val (resolved, location) = resolveResponse(document, response, declared)
                ResponseEntry(operation = operation, statusCode = statusCode, response = resolved, location = location)
            }
        }
    }

    fun responses(model: OpenApiResolver): List<ResponseEntry> = collectResponses(model)

    /**
     * The media types of parameters, request bodies and responses, in that order.
     */
    fun collectMediaTypes(model: OpenApiResolver): List<MediaTypeEntry> {
        val result = mutableListOf<MediaTypeEntry>()
        // Media types are recorded at content/<name> without descending into schemas, and a body
        // or response shared by several operations is listed once per operation.
        model.parameters().forEach { entry ->
            entry.parameter.content.orEmpty().forEach { (name, mediaType) ->
                result += MediaTypeEntry(MediaTypeOwner.PARAMETER, name, mediaType, entry.location.child("content").child(name))
            }
        }
        collectRequestBodies(model).forEach { (requestBody, location) ->
            requestBody.content.orEmpty().forEach { (name, mediaType) ->
                result += MediaTypeEntry(MediaTypeOwner.REQUEST_BODY, name, mediaType, location.child("content").child(name))
            }
        }
        collectResponses(model).forEach { entry ->
            entry.response.content.orEmpty().forEach { (name, mediaType) ->
                result += MediaTypeEntry(MediaTypeOwner.RESPONSE, name, mediaType, entry.location.child("content").child(name))
            }
        }
        return result
    }

    /**
     * The names declared under each `components` section, e.g. "schemas" to {"Pet", "Error"}.
     * Sections are read from the raw tree, so every section present in the file is listed.
     */
    fun collectComponents(document: OpenApiDocument): Map<String, Set<String>> {
        // A document with no raw tree or no components key yields an empty map.
        val components = document.rawNode?.get("components") ?: return emptyMap()
        // A components value that is not an object, e.g. a list, also yields an empty map.
        if (!components.isObject) return emptyMap()
        // Sections whose value is not an object are dropped, and each name set keeps the file's
        // key order.
        return components.properties()
            .filter { (_, section) -> section.isObject }
            .associate { (section, entries) -> section to entries.fieldNames().asSequence().toCollection(linkedSetOf()) }
    }

    /**
     * Returns the same map as collectComponents.
     */
    fun componentKeys(document: OpenApiDocument): Map<String, Set<String>> = collectComponents(document)

    /**
     * Returns the same map as collectComponents.
     */
    fun componentNames(document: OpenApiDocument): Map<String, Set<String>> = collectComponents(document)

    /**
     * Operations without a request body are dropped. A body is relocated only when its $ref names
     * a requestBodies component that exists; a reference to another section or file, or to a
     * missing name, keeps the operation's own body and location.
     */
    private fun collectRequestBodies(model: OpenApiResolver): List<Pair<RequestBody, SourceLocation>> {
        val document = model.document
        return model.operations().mapNotNull { operation ->
            val requestBody = operation.operation.requestBody ?: return@mapNotNull null
            val declared = operation.location.child("requestBody")
            val ref = requestBody.`$ref`
            val name = ref?.let { componentName(it, "requestBodies") }
            val target = name?.let { document.openApi.components?.requestBodies?.get(it) }
            if (target != null) {
                target to SourceLocation(document.source, "${componentsPrefix}requestBodies/${SourceLocation.escapePointerFragment(name)}")
            } else {
                requestBody to declared
            }
        }
    }

    private fun resolveResponse(
        document: OpenApiDocument,
        response: ApiResponse,
        declared: SourceLocation,
    ): Pair<ApiResponse, SourceLocation> {
        // A response without a local responses reference, or whose component is absent, stays at
        // the operation.
        val name = response.`$ref`?.let { componentName(it, "responses") } ?: return response to declared
        val target = document.openApi.components?.responses?.get(name) ?: return response to declared
        return target to SourceLocation(document.source, "${componentsPrefix}responses/${SourceLocation.escapePointerFragment(name)}")
    }

    private fun componentName(ref: String, section: String): String? {
        val prefix = "${componentsPrefix}$section/"
        // References into other sections or files give null, so callers keep the unresolved
        // object.
        if (!ref.startsWith(prefix)) return null
        // JSON Pointer escapes are decoded with "~1" before "~0", so "a~01" becomes "a~1" rather
        // than "a/"; "Not~1Found" gives "Not/Found".
        return ref.removePrefix(prefix).replace("~1", "/").replace("~0", "~")
    }

    private fun walkContent(
        content: Content?,
        location: SourceLocation,
        seen: MutableSet<Schema<*>>,
        result: MutableList<LocatedSchema>,
    ) {
        // Each schema is located at <content>/<media type>/schema, and media types without a
        // schema are skipped.
        content.orEmpty().forEach { (name, mediaType) ->
            mediaType.schema?.let { walk(it, location.child(name).child("schema"), seen, result) }
        }
    }

    private fun walk(
        schema: Schema<*>,
        location: SourceLocation,
        seen: MutableSet<Schema<*>>,
        result: MutableList<LocatedSchema>,
    ) {
        // A reference is listed where it stands; its target is listed under components.
        if (!seen.add(schema)) return
        // The schema is recorded before its children, a depth-first pre-order in which a parent
        // always precedes what it contains.
        result += LocatedSchema(schema, location)
        // Properties or compositions written beside a $ref are not walked.
        if (schema.`$ref` != null) return
        // Property names become pointer segments through child, e.g. .../properties/name.
        schema.properties.orEmpty().forEach { (name, property) ->
            walk(property, location.child("properties").child(name), seen, result)
        }
        schema.items?.let { walk(it, location.child("items"), seen, result) }
        // Composition parts are addressed by index, e.g. allOf/0 and allOf/1.
        schema.allOf.orEmpty().forEachIndexed { index, part -> walk(part, location.child("allOf").child(index), seen, result) }
        schema.anyOf.orEmpty().forEachIndexed { index, part -> walk(part, location.child("anyOf").child(index), seen, result) }
        schema.oneOf.orEmpty().forEachIndexed { index, part -> walk(part, location.child("oneOf").child(index), seen, result) }
        // After the negated schema, additionalProperties is walked only when it holds a schema
        // rather than a true/false value.
        schema.not?.let { walk(it, location.child("not"), seen, result) }
        (schema.additionalProperties as? Schema<*>)?.let { walk(it, location.child("additionalProperties"), seen, result) }
    }
}
