/*
 * Turns a parsed OpenAPI document into flat lists of paths, operations, parameters, tags, servers,
 * server variables, component schemas and collected schemas, each paired with a SourceLocation
 * made of a source and a JSON pointer. Every list is computed once, on first access, and cached.
 * Operations and parameters are derived from the path list, so asking for either first builds the
 * paths. Wherever a $ref may appear, the raw JSON tree from document.resolver is checked before
 * the swagger model, and the referenced node is converted with Json.mapper(). Conversion or lookup
 * failures become nulls, empty lists or fallbacks rather than exceptions.
 */
package io.ralraro.linter.internal.entries

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.tree.LocatedSchema
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

internal class OpenApiResolver(val document: OpenApiDocument) {

    /**
     * Raw JSON tree of the entry document; only findWebhooks reads it, and it may be null when the
     * resolver has no tree for the source.
     */
    private val rootNode: Lazy<JsonNode?> = lazy { document.resolver.getDocument(document.source) }
    /**
     * Kotlin's default lazy is synchronized, so each builder runs at most once even when several
     * threads ask at the same time.
     */
    private val pathEntries: Lazy<List<PathEntry>> = lazy { buildPaths() }
    private val operationEntries: Lazy<List<OperationEntry>> = lazy { buildOperations() }
    private val parameterEntries: Lazy<List<ParameterEntry>> = lazy { buildParameters() }
    private val tagEntries: Lazy<List<TagEntry>> = lazy { buildTags() }
    private val serverEntries: Lazy<List<ServerEntry>> = lazy { buildServers() }
    private val serverVariableEntries: Lazy<List<ServerVariableEntry>> = lazy { buildServerVariables() }
    private val schemaEntries: Lazy<List<SchemaEntry>> = lazy { buildSchemas() }
    /**
     * SchemaCollector receives this resolver itself, so the collected schemas are built from
     * whatever it reads through this instance.
     */
    private val ruleEntries: Lazy<List<LocatedSchema>> = lazy { buildRules() }

    fun paths(): List<PathEntry> = pathEntries.value

    fun operations(): List<OperationEntry> = operationEntries.value

    fun parameters(): List<ParameterEntry> = parameterEntries.value

    fun tags(): List<TagEntry> = tagEntries.value

    fun servers(): List<ServerEntry> = serverEntries.value

    fun serverVariables(): List<ServerVariableEntry> = serverVariableEntries.value

    fun schemas(): List<SchemaEntry> = schemaEntries.value

    fun rules(): List<LocatedSchema> = ruleEntries.value

    /**
     * When the path item's $ref cannot be followed or converted, the inline model is kept, but the
     * location may still point at the reference target.
     */
    private fun buildPaths(): List<PathEntry> =
        document.openApi.paths.orEmpty().map { (path, pathItem) ->
            val (location, resolved) = resolvePathItem(path, pathItem)
            PathEntry(path = path, pathItem = resolved ?: pathItem, location = location)
        }

    private fun buildOperations(): List<OperationEntry> {
        val operations =
            paths().flatMap { entry ->
                collectOperations(
                    path = entry.path,
                    pathItem = entry.pathItem,
                    location = entry.location,
                )
            }

        // Operations under paths come first, in path order, followed by webhook operations.
        return operations + webhookOperations()
    }

    /**
     * The result is ordered per path, with path-item parameters before operation parameters, and
     * all component parameters come last.
     */
    private fun buildParameters(): List<ParameterEntry> {
        val fromPaths =
            paths().flatMap { entry ->
                val pathItemLevel =
                    pathParameters(entry).mapIndexedNotNull { index, parameter ->
                        wrapParameter(
                            parameter = parameter,
                            owner = OwnerType.PATH_ITEM,
                            path = entry.path,
                            method = null,
                            location = entry.location.child("parameters").child(index),
                        )
                    }

                val operationLevel =
                    collectOperations(
                        path = entry.path,
                        pathItem = entry.pathItem,
                        location = entry.location,
                    ).flatMap { operation ->
                        operationParameters(operation).mapIndexedNotNull { index, parameter ->
                            wrapParameter(
                                parameter = parameter,
                                owner = OwnerType.OPERATION,
                                path = entry.path,
                                method = operation.method,
                                location = operation.location.child("parameters").child(index),
                            )
                        }
                    }

                pathItemLevel + operationLevel
            }

        // Component parameters are tagged PATH_ITEM with an empty path and no method.
        val components = componentParameters()
        return fromPaths + components
    }

    /**
     * The location comes from the list index, and a tag without a name gets an empty string.
     */
    private fun buildTags(): List<TagEntry> =
        document.openApi.tags.orEmpty().mapIndexed { index, tag ->
            val location = SourceLocation(document.source, "#/tags/$index")
            TagEntry(
                name = tag.name.orEmpty(),
                description = tag.description,
                location = location,
            )
        }

    private fun buildServers(): List<ServerEntry> =
        document.openApi.servers.orEmpty().mapIndexed { index, server ->
            val location = SourceLocation(document.source, "#/servers/$index")
            ServerEntry(
                url = server.url.orEmpty(),
                location = location,
            )
        }

    /**
     * A server's variables are flattened under that server's index, and each one records the
     * server URL it belongs to.
     */
    private fun buildServerVariables(): List<ServerVariableEntry> =
        document.openApi.servers.orEmpty().flatMapIndexed { index, server ->
            server.variables.orEmpty().map { (name, variable) ->
                val location = SourceLocation(document.source, "#/servers/$index/variables/${SourceLocation.escapePointerFragment(name)}")
                ServerVariableEntry(
                    serverUrl = server.url.orEmpty(),
                    variableName = name,
                    variable = variable,
                    location = location,
                )
            }
        }

    private fun buildSchemas(): List<SchemaEntry> =
        document.openApi.components?.schemas.orEmpty().map { (name, schema) ->
            val location = SourceLocation(document.source, "#/components/schemas/${SourceLocation.escapePointerFragment(name)}")
            SchemaEntry(name = name, schema = schema, location = location)
        }

    private fun buildRules(): List<io.ralraro.linter.internal.engine.tree.LocatedSchema> = io.ralraro.linter.internal.engine.tree.SchemaCollector.collect(this)

    /**
     * Each operation's location is the path item's location plus the lowercased method name, so
     * GET under #/paths/~1pets becomes #/paths/~1pets/get.
     */
    private fun collectOperations(
        path: String,
        pathItem: PathItem,
        location: SourceLocation,
        kind: EntryKind = EntryKind.PATH,
    ): List<OperationEntry> =
        pathItem.readOperationsMap().map { (method, operation) ->
            OperationEntry(
                path = path,
                method = method,
                operation = operation,
                location = location.child(method.name.lowercase()),
                kind = kind,
            )
        }

    /**
     * The raw node is preferred so that indexes match the source. The model's list is used only
     * when the node, its parameters field or an array there is missing.
     */
    private fun pathParameters(entry: PathEntry): List<Parameter?> {
        val node = readNode(entry.location) ?: return entry.pathItem.parameters.orEmpty()
        val rawParameters = node.get("parameters") ?: return entry.pathItem.parameters.orEmpty()
        if (!rawParameters.isArray) return entry.pathItem.parameters.orEmpty()
        // Entries that fail to convert stay as nulls, so each index still names its raw entry.
        return rawParameters.map { runCatching { Json.mapper().convertValue(it, Parameter::class.java) }.getOrNull() }
    }

    private fun operationParameters(entry: OperationEntry): List<Parameter?> {
        val node = readNode(entry.location) ?: return entry.operation.parameters.orEmpty()
        // Unlike pathParameters, a node without a parameters array gives an empty list instead of
        // the model's parameters.
        val rawParameters = node.get("parameters") ?: return emptyList()
        if (!rawParameters.isArray) return emptyList()
        return rawParameters.map { runCatching { Json.mapper().convertValue(it, Parameter::class.java) }.getOrNull() }
    }

    private fun wrapParameter(
        parameter: Parameter?,
        owner: OwnerType,
        path: String,
        method: PathItem.HttpMethod?,
        location: SourceLocation,
    ): ParameterEntry? {
        // Parameters that failed to convert are dropped here, after their index was already used
        // for the location.
        if (parameter == null) return null
        val resolved = resolveParameter(parameter, location)
        // The original location is only kept when the parameter was reached through a reference
        val declarationLocation = if (resolved.location != location) location else null
        return ParameterEntry(
            ownerType = owner,
            path = path,
            method = method,
            parameter = resolved.parameter,
            location = resolved.location,
            from = declarationLocation,
        )
    }

    private data class ResolvedParameter(
        val parameter: Parameter,
        val location: SourceLocation,
    )

    // Follows the $ref chain until a reference cannot be resolved or parsed, or loops back
    private fun resolveParameter(parameter: Parameter, location: SourceLocation): ResolvedParameter {
        var current = parameter
        var currentLocation = location
        /**
         * Visited targets are keyed by source and pointer. With a chain A to B to A, the loop
         * stops on the second visit to A and returns B's parameter at B's location.
         */
        val seenTargets = mutableSetOf<Pair<String, String>>()

        while (true) {
            // The raw $ref in the current node wins over the model's field, which matters after a
            // hop because the node then lives in the target's document.
            val reference = readRef(currentLocation) ?: current.`$ref` ?: break
            // References resolve against the current location's source, so a nested ref inside
            // another file is read relative to that file.
            val target = RefResolver.resolveTarget(document, currentLocation.source.absoluteRef, reference) ?: break
            if (!seenTargets.add(target.source to target.pointer)) break
            // The location moves before the node is looked up, so a failed lookup or conversion
            // returns the previous parameter with the new target location.
            currentLocation = SourceLocation(target.source, target.pointer)
            val node = JsonUtils.resolvePointer(target.root, target.pointer) ?: break
            current = runCatching { Json.mapper().convertValue(node, Parameter::class.java) }.getOrElse { break }
        }

        return ResolvedParameter(current, currentLocation)
    }

    private fun componentParameters(): List<ParameterEntry> =
        document.openApi.components?.parameters.orEmpty().mapNotNull { (name, parameter) ->
            val escaped = SourceLocation.escapePointerFragment(name)
            val location = SourceLocation(document.source, "#/components/parameters/$escaped")
            // Component parameters still pass through wrapParameter, so a component that is itself
            // a $ref is followed and gets a from location.
            wrapParameter(parameter, OwnerType.PATH_ITEM, path = "", method = null, location = location)
        }

    private fun webhookOperations(): List<OperationEntry> {
        // Webhook names serve as the path, and their operations are marked as WEBHOOK entries.
        val (rootPath, entries) = findWebhooks(document.openApi) ?: return emptyList()
        return entries.flatMap { (name, value) ->
            val escaped = SourceLocation.escapePointerFragment(name)
            collectOperations(
                path = name,
                pathItem = value,
                location = SourceLocation(document.source, "$rootPath/$escaped"),
                kind = EntryKind.WEBHOOK,
            )
        }
    }

    /**
     * The raw tree is searched for webhooks, then x-webhooks, and the first key with at least one
     * convertible entry wins; otherwise the model's webhooks are used under #/webhooks.
     */
    private fun findWebhooks(openApi: OpenAPI): Pair<String, Map<String, PathItem>>? {
        listOf("webhooks", "x-webhooks").forEach { key ->
            val node = rootNode.value?.get(key) ?: return@forEach
            if (!node.isObject) return@forEach
            val parsed =
                node.properties().asSequence().mapNotNull { entry ->
                    parseWebhookEntry(entry)
                }.toMap()
            // Entries that fail to convert were already dropped, so a key whose entries all fail
            // falls through to the next one.
            if (parsed.isNotEmpty()) return Pair("#/$key", parsed)
        }

        val modeled = openApi.webhooks.orEmpty()
        if (modeled.isNotEmpty()) return Pair("#/webhooks", modeled)
        return null
    }

    private fun parseWebhookEntry(entry: Map.Entry<String, JsonNode>): Pair<String, PathItem>? {
        val name = entry.key
        val value = entry.value
        // Conversion errors give null, which removes the entry instead of aborting the whole
        // webhook list.
        return runCatching { name to Json.mapper().convertValue(value, PathItem::class.java) }.getOrNull()
    }

    /**
     * Only one level of $ref is followed here, and it is resolved against the entry document's
     * source.
     */
    private fun resolvePathItem(path: String, pathItem: PathItem): Pair<SourceLocation, PathItem?> {
        val escaped = SourceLocation.escapePointerFragment(path)
        val location = SourceLocation(document.source, "#/paths/$escaped")
        // Without a $ref, the location is #/paths/ plus the escaped path, and null tells the
        // caller to keep the original item.
        val ref = readRef(location) ?: pathItem.`$ref` ?: return location to null
        val target = RefResolver.resolveTarget(document, document.source, ref) ?: return location to null
        val resolvedLocation = SourceLocation(target.source, target.pointer)
        val node = JsonUtils.resolvePointer(target.root, target.pointer) ?: return resolvedLocation to null
        // A target that resolves but does not convert still returns the target location, paired
        // with null.
        val resolved = runCatching { Json.mapper().convertValue(node, PathItem::class.java) }.getOrNull()
        return resolvedLocation to resolved
    }

    private fun readRef(location: SourceLocation): String? {
        // Non-object nodes, such as array items or scalars, are treated as having no reference.
        val node = JsonUtils.resolvePointer(document.resolver.getDocument(location.source.absoluteRef), location.pointer)?.let { if (it.isObject) it else null } ?: return null
        // A $ref that is not a string is ignored, so the caller falls back to the model's field.
        val refNode = node.get("\$ref")?.let { if (it.isTextual) it else null } ?: return null
        return refNode.asText()
    }

    /**
     * The document is looked up by the location's absolute source, so nodes in referenced files
     * can be read as well as the entry document.
     */
    private fun readNode(location: SourceLocation): JsonNode? {
        return JsonUtils.resolvePointer(document.resolver.getDocument(location.source.absoluteRef), location.pointer)
    }
}
