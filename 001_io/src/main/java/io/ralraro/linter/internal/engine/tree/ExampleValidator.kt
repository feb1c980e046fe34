/*
 * Reads parts of an OpenAPI document by source location, follows `$ref` links within the document
 * and into other files, and turns what it finds into swagger model objects or lists of example
 * values. `readNode` is the common entry point: it uses the document's in-memory root when the
 * location points at the document's own file, otherwise it reads the file, and then it resolves
 * the JSON pointer. Schemas are loaded by inlining every reachable `$ref`, converting with the
 * swagger Json mapper, and then copying keywords from the raw node onto the converted tree with
 * `populateSchema`. The example collectors gather `example` and `examples` values into
 * `ExampleCandidate`s, each carrying its own location and the location it was reached from. No
 * state is kept between calls; only the `seen` set passed down through `inlineRefs` is shared, and
 * only within one load.
 */
package io.ralraro.linter.internal.engine.tree

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.entries.ParameterEntry
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.JsonUtils.rootNode
import io.ralraro.linter.internal.engine.ref.JsonUtils.toObject
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.model.SourceRef
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import java.nio.file.Path

internal object ExampleValidator {
    /**
     * Returns null when the location does not resolve or conversion fails. Inlining starts with a
     * fresh `seen` set, so each load expands refs independently, and the raw node is used if
     * inlining yields nothing.
     */
    fun loadSchema(
        document: OpenApiDocument,
        location: SourceLocation,
    ): Schema<*>? {
        val rawNode = readNode(document, location) ?: return null
        val inlinedNode = inlineRefs(document, location.source.absoluteRef, rawNode, mutableSetOf()) ?: rawNode
        val schema = inlinedNode.toSchema() ?: return null
        // Existing extensions are kept by copying them into a new mutable map; the version name is
        // added or overwritten under "x-openapi-version".
        schema.extensions =
            (schema.extensions ?: emptyMap()).toMutableMap().apply {
                put("x-openapi-version", document.version.name)
            }
        return schema
    }

    fun loadSchemaOrDefault(
        document: OpenApiDocument,
        location: SourceLocation,
        default: Schema<*>,
    ): Schema<*> = loadSchema(document, location) ?: default

    /**
     * A boolean node such as `true` becomes an empty Schema whose `booleanSchemaValue` holds the
     * flag. Any other node goes through the mapper and is then populated from the same node. Any
     * exception from either step is swallowed and yields null.
     */
    fun JsonNode.toSchema(): Schema<*>? =
        runCatching {
            if (isBoolean) {
                Schema<Any>().apply { booleanSchemaValue = booleanValue() }
            } else {
                Json.mapper().convertValue(this, Schema::class.java).also { it.populateSchema(this) }
            }
        }.getOrNull()

    // Copies keywords from the raw node onto the converted schema, recursing into its sub-schemas.
    fun Schema<*>.populateSchema(node: JsonNode) {
        // A `nullable` that is not a boolean is ignored, leaving whatever the mapper produced.
        node.get("nullable")?.takeIf { it.isBoolean }?.let { nullable = it.booleanValue() }
        // For a textual `type`, `type` is set and `types` is cleared. For an array, `type` is
        // cleared and only the text entries become the `types` set: for example
        // ["string","null",3] gives {string, null}. Any other value, including a JSON null, falls
        // to the empty branch and changes nothing. The `run` block runs only when the key is
        // absent, and then it clears both fields.
        node.get("type")?.let { type ->
            when {
                type.isTextual -> {
                    setType(type.asText())
                    types = null
                }

                type.isArray -> {
                    setType(null)
                    setTypes(type.mapNotNull { if (it.isTextual) it.asText() else null }.toMutableSet())
                }

                else -> {}
            }
        } ?: run {
            setType(null)
            types = null
        }
        // Only numeric forms are copied here, as BigDecimal; a boolean `exclusiveMinimum` or
        // `exclusiveMaximum` is left untouched.
        node.get("exclusiveMinimum")?.takeIf { it.isNumber }?.let { exclusiveMinimumValue = it.decimalValue() }
        node.get("exclusiveMaximum")?.takeIf { it.isNumber }?.let { exclusiveMaximumValue = it.decimalValue() }
        node.get("multipleOf")?.takeIf { it.isNumber }?.let { multipleOf = it.decimalValue() }
        node.get("readOnly")?.takeIf { it.isBoolean }?.let { readOnly = it.booleanValue() }
        node.get("writeOnly")?.takeIf { it.isBoolean }?.let { writeOnly = it.booleanValue() }
        // Entries whose value is not an array are dropped, and so are non-text names inside the
        // arrays. For example {"a":["b",1],"c":"x"} becomes {a=[b]}. An empty result leaves
        // `dependentRequired` unchanged.
        node.get("dependentRequired")
            ?.takeIf { it.isObject }
            ?.properties()
            ?.mapNotNull { (name, value) ->
                if (!value.isArray) {
                    null
                } else {
                    name to value.mapNotNull { requiredName ->
                        requiredName.takeIf(JsonNode::isTextual)?.asText()
                    }
                }
            }?.toMap()
            ?.takeIf { it.isNotEmpty() }
            ?.let { dependentRequired = it }
        // A present `id`, even a JSON null, is stored as the extension "id" using the node's plain
        // object form.
        if (node.has("id")) {
            extensions =
                (extensions ?: emptyMap()).toMutableMap().apply {
                    put("id", node.get("id").toObject())
                }
        }

        // Raw child nodes are matched to already-converted sub-schemas by property name; names the
        // converted map lacks are skipped rather than created.
        node.path("properties").takeIf { it.isObject }?.properties()?.forEach { (name, value) ->
            properties?.get(name)?.populateSchema(value)
        }

        // Only text entries of the array are passed to `required(...)`; a non-array `required` is
        // ignored.
        node.path("required").takeIf { it.isArray }?.let { requiredNode ->
            required(requiredNode.mapNotNull { requiredName -> requiredName.takeIf(JsonNode::isTextual)?.asText() })
        }

        // Recursion happens only when conversion produced an `items` schema. The same holds below
        // for `additionalProperties`, where the safe cast skips a value that did not convert to a
        // Schema, such as a boolean.
        node.path("items").takeIf { !it.isMissingNode && !it.isNull }?.let { childNode ->
            items?.populateSchema(childNode)
        }

        node.path("additionalProperties").takeIf { !it.isMissingNode && !it.isNull }?.let { childNode ->
            (additionalProperties as? Schema<*>)?.populateSchema(childNode)
        }

        // Composition lists are paired with the raw array by index. When the converted list is
        // shorter or missing, the extra raw entries are skipped.
        listOf("allOf", "anyOf", "oneOf", "prefixItems").forEach { keyword ->
            val schemas =
                when (keyword) {
                    "allOf" -> allOf
                    "anyOf" -> anyOf
                    "oneOf" -> oneOf
                    else -> prefixItems
                } ?: emptyList()
            node.path(keyword).takeIf(JsonNode::isArray)?.forEachIndexed { index, childNode ->
                schemas.getOrNull(index)?.populateSchema(childNode)
            }
        }

        node
            .path("not")
            .takeIf { !it.isMissingNode && !it.isNull }
            ?.let { childNode ->
                not?.populateSchema(childNode)
            }
    }

    /**
     * Follows at most one `$ref` on the target through `resolveLocation`, then reads `example`
     * first and the `examples` map second, in property order. A non-object `examples` is ignored.
     * Map entries with a `value` are wrapped directly; when `includeValueChild` is false, the
     * candidate's location is the named entry itself rather than its `value` child. Other entries,
     * including `$ref` entries, go through `resolveExampleNode`. Every candidate's `from` is the
     * effective location.
     */
    fun collectExamples(
        document: OpenApiDocument,
        location: SourceLocation,
        includeValueChild: Boolean = true,
    ): List<ExampleCandidate> {
        val resolved = resolveLocation(document, location) ?: return emptyList()
        val effectiveLocation = resolved.first
        val target = resolved.second
        val examples = mutableListOf<ExampleCandidate>()

        target.get("example")?.let { exampleNode ->
            examples += resolveExampleNode(document, effectiveLocation.child("example"), exampleNode, effectiveLocation)
        }

        target.get("examples")?.let { examplesNode ->
            if (!examplesNode.isObject) return@let
            examplesNode.properties().forEach { (name, exampleNode) ->
                val exampleLocation = effectiveLocation.child("examples").child(name)
                val resolvedExamples =
                    if (exampleNode.isObject && exampleNode.has("value")) {
                        val valueLocation = if (includeValueChild) exampleLocation.child("value") else exampleLocation
                        wrapExampleValue(document, valueLocation, exampleNode.get("value"), effectiveLocation)
                    } else {
                        resolveExampleNode(document, exampleLocation, exampleNode, effectiveLocation)
                    }
                examples += resolvedExamples
            }
        }
        return examples
    }

    fun collectExamplesAt(
        mediaType: MediaTypeEntry,
        document: OpenApiDocument,
    ): List<ExampleCandidate> = collectExamples(document, mediaType.location)

    /**
     * Combines three sources in order: the parameter's own examples with entry-level locations,
     * examples written on its schema, and schema examples at `parameter.from`. Each candidate from
     * the last source keeps its existing `from` and falls back to its own location only when
     * `from` is absent.
     */
    fun collectParameterExamples(
        parameter: ParameterEntry,
        document: OpenApiDocument,
    ): List<ExampleCandidate> =
        buildList {
            addAll(collectExamples(document, parameter.location, includeValueChild = false))
            addAll(collectNodeExamples(document, parameter.location.child("schema")))
            parameter.from?.let { fromLocation ->
                addAll(collectNodeExamples(document, fromLocation.child("schema")).map { it.copy(from = it.from ?: it.location) })
            }
        }

    fun collectResponseExamples(
        located: LocatedSchema,
        document: OpenApiDocument,
    ): List<ExampleCandidate> = collectNodeExamples(document, located.location)

    /**
     * Reads schema-style examples without following a `$ref` on the node itself. `examples` may be
     * an array, giving index children such as examples/0, or an object giving name children; any
     * other kind is ignored. Each value still passes through `wrapExampleValue`, so a `{$ref}`
     * value is resolved. The schema location is recorded as `from`.
     */
    fun collectNodeExamples(
        document: OpenApiDocument,
        location: SourceLocation,
    ): List<ExampleCandidate> {
        val node = readNode(document, location) ?: return emptyList()
        val examples = mutableListOf<ExampleCandidate>()

        node.get("example")?.let { exampleNode ->
            examples += wrapExampleValue(document, location.child("example"), exampleNode, location)
        }

        node.get("examples")?.let { examplesNode ->
            when {
                examplesNode.isArray ->
                    examplesNode.forEachIndexed { index, exampleNode ->
                        examples += wrapExampleValue(document, location.child("examples").child(index), exampleNode, location)
                    }

                examplesNode.isObject ->
                    examplesNode.properties().forEach { (name, exampleNode) ->
                        examples += wrapExampleValue(document, location.child("examples").child(name), exampleNode, location)
                    }
            }
        }
        return examples
    }

    /**
     * Handles Example Object shapes. A `$ref` is resolved, with `from` defaulting to this
     * location. An object with `value` yields that value at the `value` child. Anything else is
     * taken as the literal example.
     */
    fun resolveExampleNode(
        document: OpenApiDocument,
        location: SourceLocation,
        node: JsonNode,
        from: SourceLocation?,
    ): List<ExampleCandidate> =
        if (node.isObject && node.has("\$ref")) {
            resolveRefExamples(document, location.source.absoluteRef, node.get("\$ref").asText(), from ?: location)
        } else if (node.isObject && node.has("value")) {
            wrapExampleValue(document, location.child("value"), node.get("value"), from)
        } else {
            wrapExampleValue(document, location, node, from)
        }

    /**
     * Only a `$ref` object is followed. Every other node, including an object with a `value` key,
     * becomes exactly one literal candidate.
     */
    fun wrapExampleValue(
        document: OpenApiDocument,
        location: SourceLocation,
        node: JsonNode,
        from: SourceLocation?,
    ): List<ExampleCandidate> =
        if (node.isObject && node.has("\$ref")) {
            resolveRefExamples(document, location.source.absoluteRef, node.get("\$ref").asText(), from ?: location)
        } else {
            listOf(ExampleCandidate(node.toObject(), location, from))
        }

    /**
     * A ref starting with '#' stays in `base`. Otherwise the path before '#' is resolved against
     * the directory of `base`, and the fragment is prefixed with "#/". For example, base
     * /api/main.yaml and ref "../shared/ex.yaml" give /shared/ex.yaml with pointer "#/", the whole
     * file. The result is at most one candidate, or empty when the file or pointer does not
     * resolve.
     */
    fun resolveRefExamples(
        document: OpenApiDocument,
        base: String,
        ref: String,
        from: SourceLocation?,
    ): List<ExampleCandidate> {
        val (sourcePath, pointer) =
            if (ref.startsWith("#")) {
                base to ref
            } else {
                val relativePath = ref.substringBefore("#")
                val fragment = ref.substringAfter("#", "")
                Path.of(base).toAbsolutePath().normalize().parent.resolve(relativePath).normalize().toString() to
                    if (fragment.isBlank()) "#/" else "#/$fragment"
            }
        val node =
            if (Path.of(sourcePath).toAbsolutePath().normalize().toString() == Path.of(document.source).toAbsolutePath().normalize().toString()) {
                document.rootNode()
            } else {
                JsonUtils.readNode(Path.of(sourcePath))
            } ?: return emptyList()
        val resolved = JsonUtils.resolvePointer(node, SourceLocation.normalizePointer(pointer)) ?: return emptyList()
        // An Example Object target is unwrapped to its `value`, and "/value" is appended to the
        // recorded pointer so the location names the value itself.
        return if (resolved.isObject && resolved.has("value")) {
            listOf(
                ExampleCandidate(
                    value = resolved.get("value").toObject(),
                    location = SourceLocation(sourcePath, SourceLocation.normalizePointer(pointer) + "/value"),
                    from = from,
                ),
            )
        } else {
            listOf(
                ExampleCandidate(
                    value = resolved.toObject(),
                    location = SourceLocation(sourcePath, SourceLocation.normalizePointer(pointer)),
                    from = from,
                ),
            )
        }
    }

    /**
     * Like `loadRequestBody` and `loadExample`, this follows one `$ref` hop through `loadAs` and
     * returns null for non-objects or failed conversion.
     */
    fun loadResponse(
        document: OpenApiDocument,
        location: SourceLocation,
    ): ApiResponse? = loadAs(document, location, ApiResponse::class.java)

    fun loadRequestBody(
        document: OpenApiDocument,
        location: SourceLocation,
    ): RequestBody? = loadAs(document, location, RequestBody::class.java)

    /**
     * Tries a direct mapper conversion first. If that throws, it falls back to a MediaType that
     * holds only the schema from the resolved location's `schema` child, loaded through
     * `loadSchema` so its refs are inlined. It returns null if that schema also fails to load.
     */
    fun loadMediaType(
        document: OpenApiDocument,
        location: SourceLocation,
    ): MediaType? {
        val (resolvedLocation, node) = resolveLocation(document, location) ?: return null
        if (!node.isObject) return null
        runCatching { Json.mapper().convertValue(node, MediaType::class.java) }.getOrNull()?.let { return it }
        val schema = loadSchema(document, resolvedLocation.child("schema")) ?: return null
        return MediaType().apply { this.schema = schema }
    }

    fun loadExample(
        document: OpenApiDocument,
        location: SourceLocation,
    ): Example? = loadAs(document, location, Example::class.java)

    /**
     * Conversion exceptions are swallowed, so a malformed object gives null just as a missing one
     * does.
     */
    fun <T> loadAs(
        document: OpenApiDocument,
        location: SourceLocation,
        type: Class<T>,
    ): T? {
        val node = resolveLocation(document, location)?.second ?: return null
        if (!node.isObject) return null
        return runCatching { Json.mapper().convertValue(node, type) }.getOrNull()
    }

    /**
     * The location's file is compared with the document's source after both are made absolute and
     * normalized, so that differently written paths to the same file still use the in-memory root.
     */
    fun readNode(
        document: OpenApiDocument,
        location: SourceLocation,
    ): JsonNode? {
        val sourcePath = location.source.absoluteRef
        val node =
            if (Path.of(sourcePath).toAbsolutePath().normalize().toString() == Path.of(document.source).toAbsolutePath().normalize().toString()) {
                document.rootNode()
            } else {
                JsonUtils.readNode(Path.of(sourcePath))
            }
        return JsonUtils.resolvePointer(node, location.pointer)
    }

    /**
     * Follows exactly one `$ref` level: a target that is itself a `$ref` is returned as it is.
     * When the target cannot be read, the original location and its `$ref` node are returned
     * instead of null. Relative file refs are resolved against the referring file's directory.
     */
    fun resolveLocation(
        document: OpenApiDocument,
        location: SourceLocation,
    ): Pair<SourceLocation, JsonNode>? {
        val node = readNode(document, location) ?: return null
        return if (!node.isObject || !node.has("\$ref")) {
            location to node
        } else {
            val ref = node.get("\$ref").asText()
            val (sourcePath, pointer) =
                if (ref.startsWith("#")) {
                    location.source.absoluteRef to ref
                } else {
                    val relativePath = ref.substringBefore("#")
                    val fragment = ref.substringAfter("#", "")
                    Path.of(location.source.absoluteRef).toAbsolutePath().normalize().parent.resolve(relativePath).normalize().toString() to
                        if (fragment.isBlank()) "#/" else "#/$fragment"
                }
            val targetLocation = SourceLocation(sourcePath, pointer)
            val targetNode = readNode(document, targetLocation) ?: return location to node
            targetLocation to targetNode
        }
    }

    // Returns a copy of the node with $ref targets inlined; a target already seen is copied without further expansion.
    fun inlineRefs(
        document: OpenApiDocument,
        base: String,
        node: JsonNode,
        seen: MutableSet<String>,
    ): JsonNode? {
        // Sibling keys next to a `$ref` are dropped, because the whole object is replaced by its
        // target. An unresolvable ref stays as a copy of the `$ref` object.
        return when {
            node.isObject -> {
                val refNode = node.get("\$ref")
                if (refNode?.isTextual == true) {
                    val refTarget = resolveRefTarget(document, base, refNode.asText()) ?: return node.deepCopy()
                    // The key is file#pointer. Because `seen` is never emptied during the walk, a
                    // target referenced twice, even from sibling branches, is expanded only the
                    // first time; later uses get a raw copy that still holds its own refs.
                    val key = "${refTarget.first.absoluteRef}#${refTarget.second}"
                    if (!seen.add(key)) return refTarget.third.deepCopy()
                    // Recursion switches `base` to the target's file so that relative refs inside
                    // it resolve against that file's directory.
                    inlineRefs(document, refTarget.first.absoluteRef, refTarget.third, seen)
                } else {
                    // The object is copied first and each property is then overwritten with its
                    // inlined form, so the input tree is never changed.
                    val updatedNode = node.deepCopy<ObjectNode>()
                    node.properties().forEach { (name, child) ->
                        inlineRefs(document, base, child, seen)?.let { inlined -> updatedNode.set<JsonNode>(name, inlined) }
                    }
                    updatedNode
                }
            }

            node.isArray -> {
                val updatedNode = node.deepCopy<ArrayNode>()
                // The copy is emptied and refilled with inlined children in their original order.
                updatedNode.removeAll()
                node.forEach { child ->
                    val inlined = inlineRefs(document, base, child, seen) ?: child.deepCopy()
                    updatedNode.add(inlined)
                }
                updatedNode
            }

            else -> node.deepCopy()
        }
    }

    /**
     * Uses the same ref splitting as `resolveRefExamples`. The pointer is normalized, with "#/" as
     * the default when normalization gives null. The returned source and pointer together form the
     * cycle key used by `inlineRefs`, and null means the file or pointer did not resolve.
     */
    fun resolveRefTarget(
        document: OpenApiDocument,
        base: String,
        ref: String,
    ): Triple<SourceRef, String, JsonNode>? {
        val (sourcePath, pointer) =
            if (ref.startsWith("#")) {
                base to ref
            } else {
                val relativePath = ref.substringBefore("#")
                val fragment = ref.substringAfter("#", "")
                Path.of(base).toAbsolutePath().normalize().parent.resolve(relativePath).normalize().toString() to
                    if (fragment.isBlank()) "#/" else "#/$fragment"
            }
        val node =
            if (Path.of(sourcePath).toAbsolutePath().normalize().toString() == Path.of(document.source).toAbsolutePath().normalize().toString()) {
                document.rootNode()
            } else {
                JsonUtils.readNode(Path.of(sourcePath))
            } ?: return null
        val normalizedPointer = SourceLocation.normalizePointer(pointer) ?: "#/"
        val resolved = JsonUtils.resolvePointer(node, normalizedPointer) ?: return null
        return Triple(SourceRef(sourcePath), normalizedPointer, resolved)
    }
}
