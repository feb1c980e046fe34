/*
 * Loads an OpenAPI spec file into one mutable JsonPath document and edits it in place. It adds
 * named examples to request or response bodies, examples to parameters or response headers, and
 * response definitions with their component schemas. Each location starts as a list of path
 * segments. resolvePath follows local $refs along that list, and toJsonPath joins the result into
 * an expression for reading or writing. Every public method mutates the same document, and dump
 * serialises whatever edits have been made by then.
 */
package io.ralraro.openapi.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.ktor.util.toLowerCasePreservingASCIIRules
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.Value
import io.ralraro.openapi.support.RalraroConfigLoader
import java.io.File

class OpenApiEditor(private val file: File) : SpecEditor {
    /**
     * Holds the whole parsed spec; every read, write and the final dump go through this single
     * context.
     */
    private val document: DocumentContext =
        try {
            // SUPPRESS_EXCEPTIONS and DEFAULT_PATH_LEAF_TO_NULL make reads of missing nodes return
            // null rather than throw, and the null checks throughout the class depend on that.
            val configuration = Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL).build()
            // The file is read through the YAML mapper, turned into a JSON string and parsed
            // again, so the context works on plain maps and lists.
            JsonPath.using(configuration).parse(ObjectMapper().writeValueAsString(yamlMapper.readTree(file)))
        } catch (throwable: Throwable) {
            // Any parse failure is rethrown with the file's canonical path attached.
            throw ContractException("Failed to parse ${file.canonicalPath}:\n${throwable.message}", file.canonicalPath)
        }

    override fun addExample(
        scenario: Scenario,
        side: ExchangeSide,
        name: String,
        value: Value,
    ) {
        // For a request-side example this path becomes
        // $.paths["/pets"].post.requestBody.content["application/json"], following any $ref met on
        // the way; a missing segment throws.
        val baseExamplePath = resolvePath(basePath(scenario, side))
        // Creates the examples map when it is absent, so the following read and write have a
        // parent node.
        ensureExamplesNode(baseExamplePath)
        val examplePath = baseExamplePath + "examples" + "[\"$name\"]"

        val exampleExists =
            try {
                val examplePathValue = document.read<Any?>(toJsonPath(examplePath))

                examplePathValue != null
            } catch (exception: Throwable) {
                logger.log("Failed to read example at path ${toJsonPath(examplePath)}: ${exception.message}")
                throw exception
            }

        // An existing example keeps its entry and only has its value replaced, while a new one
        // becomes a component plus a $ref.
        if (exampleExists) {
            setValue(examplePath, value)
        } else {
            setExampleWithRef(examplePath, value, side)
        }
    }

    override fun setParameterExample(
        scenario: Scenario,
        name: String,
        param: ParameterSpec,
        side: ExchangeSide,
    ) {
        // Candidates that fail to resolve are dropped silently instead of failing the call.
        val resolvedPaths =
            parameterPaths(scenario, side).mapNotNull { path ->
                runCatching { resolvePath(path) }.getOrNull()
            }
        // The first candidate holding a match wins, so on the request side operation-level
        // parameters take precedence over path-level ones.
        val parameterPath =
            resolvedPaths
                .firstNotNullOfOrNull { path ->
                    runCatching { findParameter(path, param) }.getOrNull()
                }
                ?: throw ContractException(
                    "Could not find parameter ${param.name} (${param.location}) in ${resolvedPaths.joinToString { toJsonPath(it) }}",
                )

        // parameterPath may be the target of a $ref, in which case the example goes into the
        // shared component parameter.
        ensureExamplesNode(parameterPath)
        val examplePath = parameterPath + "examples" + "[\"$name\"]"
        // Writes the value inline, replacing any example of the same name, with no component
        // indirection.
        document.set(toJsonPath(examplePath), mutableMapOf("value" to param.value.toNativeValue()))
    }

    override fun setResponse(
        path: String,
        method: String,
        response: ResponseSpec,
    ) {
        val base =
            resolvePath(listOf("paths", "[\"${path.convertPathParameterStyle()}\"]", method.toLowerCasePreservingASCIIRules())) + "responses"
        val responsesPath = toJsonPath(base)
        // Creates an empty responses map so the response can be written under it.
        if (document.read<Any?>(responsesPath) == null) {
            document.set(responsesPath, mutableMapOf<String, Any?>())
        }

        val responsePath = base + "[\"${response.statusCode}\"]"
        // A missing response starts empty, and a $ref response starts from a copy of its target.
        val responseNode = document.read<Any?>(toJsonPath(responsePath))
        val responseMap: Map<String, Any?> =
            when (responseNode) {
                null -> emptyMap()
                is Map<*, *> -> resolveReference(responseNode, responsePath)
                else ->
                    throw ContractException(
                        "Expected response object at ${toJsonPath(responsePath)}",
                        toJsonPath(responsePath),
                    )
            }

        val updatedResponse = applyResponseDetails(responseMap, response)
        mergeSchemas(response.schemas)
        // Writing back at responsePath replaces any $ref with the inline merged copy, so the
        // referenced component is left unchanged.
        document.set(toJsonPath(responsePath), updatedResponse)
    }

    private fun mergeSchemas(schemas: Map<String, Any?>) {
        // Returns early so that nothing is written when there are no schemas to add.
        if (schemas.isEmpty()) return

        // A non-map value here is treated as absent and replaced.
        val existingSchemas =
            document.read<Any?>("\$.components.schemas")
                as? Map<*, *>
        val merged =
            existingSchemas
                ?.let { toStringKeyedMap(it, listOf("components", "schemas")) }
                ?.toMutableMap() ?: mutableMapOf()
        // On a name clash the incoming schema overwrites the existing one.
        merged.putAll(schemas)

        // Creates the components parent before writing schemas under it.
        if (document.read<Any?>("\$.components") == null) {
            document.set("\$.components", mutableMapOf<String, Any?>())
        }
        document.set("\$.components.schemas", merged)
    }

    private fun ensureExamplesNode(path: List<String>) {
        val examplesPath = toJsonPath(path + "examples")
        // An existing node is written back unchanged; only a missing one is replaced by an empty
        // map.
        val node = document.read<Any?>(examplesPath) ?: mutableMapOf<String, Any?>()
        document.set(examplesPath, node)
    }

    private fun resolveReference(
        map: Map<*, *>,
        path: List<String>,
    ): Map<String, Any?> {
        // Only one level is followed: a map without a string $ref is copied as it stands.
        val ref = map["\$ref"] as? String ?: return toStringKeyedMap(map, path)
        val resolved =
            document.read<Any?>(toJsonPath(refToPathSegments(ref)))
                ?: throw ContractException("Unable to resolve OpenAPI reference: $ref")
        val resolvedMap = resolved as? Map<*, *> ?: throw ContractException("Expected map at resolved OpenAPI reference: $ref")
        return toStringKeyedMap(resolvedMap, path)
    }

    private fun applyResponseDetails(
        map: Map<String, Any?>,
        response: ResponseSpec,
    ): Map<String, Any?> {
        val updated = map.toMutableMap()
        val currentDescription = updated["description"] as? String
        // A non-blank description already in the spec is kept; the new one only fills a missing or
        // blank value.
        if (currentDescription.isNullOrBlank() && !response.description.isNullOrBlank()) {
            updated["description"] = response.description
        }

        if (response.headers.isNotEmpty()) {
            val existingHeaders =
                (updated["headers"] as? Map<*, *>)
                    ?.let { toStringKeyedMap(it, emptyList()) }.orEmpty()
            // Incoming headers replace same-named existing ones, and the others stay.
            updated["headers"] = existingHeaders + response.headers
        }

        val contentType = response.contentType
        // Content is only written when both a content type and non-empty content exist; other
        // media types already present are kept.
        if (contentType != null && response.content.isNotEmpty()) {
            val existingContent =
                (updated["content"] as? Map<*, *>)
                    ?.let { toStringKeyedMap(it, emptyList()) }
                    .orEmpty()
            val content = existingContent.toMutableMap()
            content[contentType] = response.content
            updated["content"] = content
        }

        return updated
    }

    private fun toStringKeyedMap(
        map: Map<*, *>,
        path: List<String>,
    ): Map<String, Any?> {
        // A LinkedHashMap keeps the spec's key order when the map is written back.
        val result = LinkedHashMap<String, Any?>()
        map.forEach { (rawKey, value) ->
            val key = rawKey as? String ?: throw ContractException("Expected string key in object map", toJsonPath(path))
            result[key] = value
        }
        return result
    }

    private fun setValue(
        path: List<String>,
        value: Value,
    ) {
        // Following path plus "value" means an example that is a $ref has its component's value
        // overwritten, and a missing or null value node makes resolvePath throw.
        document.set(toJsonPath(resolvePath(path + "value")), value.toNativeValue())
    }

    private fun setExampleWithRef(
        path: List<String>,
        value: Value,
        side: ExchangeSide,
    ) {
        // Strips the bracket wrapper, so ["ok"] becomes ok.
        val last = path.last().removePrefix("[\"").removeSuffix("\"]")
        val baseName =
            when (side) {
                // For example name "ok" on the response side, the value goes to
                // #/components/examples/ok_response. If that component is already taken, a
                // numbered suffix is added.
                ExchangeSide.REQUEST -> "${last}_request"
                ExchangeSide.RESPONSE -> "${last}_response"
            }
        var name = baseName
        var index = 1
        // Probes for a free component name: if ok_response is taken, the first retry is
        // ok_response_2, then ok_response_3, because index is raised before use.
        while (document.read<Any?>(toJsonPath(refToPathSegments("#/components/examples/$name"))) != null) {
            index++
            name = "${baseName}_$index"
        }
        val example =
            mutableMapOf(
                "value" to value.toNativeValue(),
            )

        val ref = "#/components/examples/$name"

        ensureComponentsExamples()
        document.set(toJsonPath(refToPathSegments(ref)), example)

        document.set(toJsonPath(path), mutableMapOf("\$ref" to ref))
    }

    private fun ensureComponentsExamples() {
        val components = document.read<Any?>("\$.components")

        // When components is present but not a map, nothing is created.
        when (components) {
            null -> document.set("\$.components", mutableMapOf("examples" to mutableMapOf<String, Any?>()))
            is Map<*, *> -> {
                if (!components.containsKey("examples")) {
                    document.set("\$.components.examples", mutableMapOf<String, Any?>())
                }
            }
        }
    }

    // Walks the path one segment at a time, jumping to the target of any local $ref met on the way.
    private fun resolvePath(path: List<String>): List<String> {
        // Each segment is read under the path built so far, and a $ref node replaces that whole
        // path with the target's segments. For example, a requestBody {$ref:
        // "#/components/requestBodies/Pet"} makes the later segment "content" attach under
        // components/requestBodies/Pet.
        var current = emptyList<String>()
        for (item in path) {
            val location = toJsonPath(current + item)
            // This throws a plain Exception, which the runCatching in setParameterExample
            // swallows.
            val node = document.read<Any?>(location) ?: throw Exception("Could not find $location from ${toJsonPath(path)}")
            current =
                if (node is Map<*, *> && node.containsKey("\$ref") && node["\$ref"] is String) {
                    refToPathSegments(node["\$ref"] as String)
                } else {
                    current + item
                }
        }
        return current
    }

    private fun refToPathSegments(ref: String): List<String> {
        // Only local refs are accepted; for example, #/components/examples/ok_response becomes the
        // three bracketed segments components, examples and ok_response.
        if (!ref.startsWith("#/")) throw ContractException("External OpenAPI reference are unsupported: $ref")
        return ref
            .drop(2)
            .split("/")
            .map(::unescapePointer)
            .map { "[\"$it\"]" }
    }

    // Undoes JSON Pointer escaping of '/' and '~'.
    private fun unescapePointer(segment: String): String = segment.replace("~1", "/").replace("~0", "~")

    /**
     * The request side yields paths/path/method/requestBody/content/type, and the response side
     * swaps requestBody for responses plus the status.
     */
    private fun basePath(
        scenario: Scenario,
        side: ExchangeSide,
    ) = listOf("paths", "[\"${scenario.path.convertPathParameterStyle()}\"]", scenario.method.toLowerCasePreservingASCIIRules()) +
        responsePath(side, scenario) +
        listOf("content", "[\"${contentTypeOf(scenario, side)}\"]")

    private fun parameterPaths(
        scenario: Scenario,
        side: ExchangeSide,
    ): List<List<String>> {
        val base = listOf("paths", "[\"${scenario.path.convertPathParameterStyle()}\"]", scenario.method.toLowerCasePreservingASCIIRules())
        return when (side) {
            // Request parameters are searched at operation level first, then on the path item; the
            // response side searches only that response's headers.
            ExchangeSide.REQUEST ->
                listOf(
                    base + "parameters",
                    listOf("paths", "[\"${scenario.path.convertPathParameterStyle()}\"]", "parameters"),
                )

            ExchangeSide.RESPONSE -> listOf(base + responsePath(side, scenario) + "headers")
        }
    }

    // Parameters are either a list of parameter objects or, for response headers, a map keyed by header name.
    private fun findParameter(
        path: List<String>,
        param: ParameterSpec,
    ): List<String> {
        // List entries that are not maps are skipped, but each kept entry keeps its original
        // index, so the path points at the right element.
        val node = document.read<Any?>(toJsonPath(path))
        val parameterPath =
            when (node) {
                is List<*> ->
                    node
                        .mapIndexedNotNull { index, item -> (item as? Map<*, *>)?.let { index to it } }
                        .firstNotNullOfOrNull { (index, item) ->
                            matchParameter(item, path + "[$index]", param)
                        }

                is Map<*, *> ->
                    node.entries
                        .firstNotNullOfOrNull { (key, value) ->
                            if (key !is String || value !is Map<*, *>) {
                                return@firstNotNullOfOrNull null
                            }

                            // Headers are keyed by name and have no name or in fields, so both are
                            // added here to let matchParameter treat them like list parameters.
                            val headerMap =
                                value.toMutableMap().apply {
                                    put("name", key)
                                    put("in", "header")
                                }

                            matchParameter(headerMap, path + "[\"$key\"]", param)
                        }

                else -> null
            }

        return parameterPath ?: throw ContractException("Could not find parameter ${param.name} (${param.location})", toJsonPath(path))
    }

    private fun matchParameter(
        map: Map<*, *>,
        path: List<String>,
        param: ParameterSpec,
    ): List<String>? {
        val ref = map["\$ref"] as? String
        val resolvedPath = ref?.let(::refToPathSegments) ?: path
        // When the document node is missing, the inline map is used instead.
        val node = document.read<Map<*, *>?>(toJsonPath(resolvedPath)) ?: map
        // Header objects, including referenced ones, have no name or in of their own, so these
        // fall back to the values added in findParameter.
        val name = node["name"] as? String ?: map["name"] as? String
        val location = node["in"] as? String ?: map["in"] as? String

        // The location is compared to the enum name case-insensitively, so "query" matches QUERY.
        return if (matchesName(param, name) &&
            location.equals(param.location.name, ignoreCase = true)
        ) {
            resolvedPath
        } else {
            null
        }
    }

    private fun matchesName(
        param: ParameterSpec,
        name: String?,
    ): Boolean =
        when (param.location) {
            // Header names match regardless of case, while all other locations need an exact
            // match.
            ParameterLocation.HEADER -> name.equals(param.name, ignoreCase = true)
            else -> name == param.name
        }

    // Joins segments into a JsonPath expression; bracketed segments attach without a dot.
    private fun toJsonPath(path: List<String>): String =
        "\$." + path.reduce { acc, s -> if (s.startsWith("[")) "$acc$s" else "$acc.$s" }

    private fun responsePath(
        side: ExchangeSide,
        scenario: Scenario,
    ) = when (side) {
        ExchangeSide.REQUEST -> listOf("requestBody")
        // The status segment is added without brackets, unlike the path and content-type segments.
        ExchangeSide.RESPONSE -> listOf("responses", scenario.statusInDescription)
    }

    private fun contentTypeOf(
        scenario: Scenario,
        side: ExchangeSide,
    ) = when (side) {
        // Falls back to application/json when the pattern declares no content type.
        ExchangeSide.REQUEST -> scenario.httpRequestPattern.headersPattern.contentType ?: "application/json"
        ExchangeSide.RESPONSE -> scenario.httpResponsePattern.headersPattern.contentType ?: "application/json"
    }

    /**
     * Files ending in yaml or yml are written back as YAML, and all others as JSON.
     */
    override fun dump(): String =
        when (file.extension) {
            "yaml", "yml" -> RalraroConfigLoader.createYaml().dump(document.json())
            else -> ObjectMapper().writeValueAsString(document.json())
        }
}
