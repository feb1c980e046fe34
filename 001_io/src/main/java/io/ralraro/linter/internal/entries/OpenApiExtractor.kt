/*
 * Loads the main OpenAPI document through the source's resolver and lazily derives lists of paths,
 * tags, operations, parameters and servers, plus a flat node index with parent links built by
 * walking the AST. Each lazy property is computed on first use and then cached; operations and
 * path parameters build on the path entries, which build on the root node. Ancestor queries follow
 * parentOrdinal values into the flat node list, so they rely on each ordinal matching its list
 * position. Reference-aware helpers go through RefResolver, and canonicalLocation follows `$ref`s
 * token by token, even into other files.
 */
package io.ralraro.linter.internal.entries

import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.linter.internal.engine.rule.AstVisitContext
import io.ralraro.linter.internal.engine.rule.OpenApiAstWalker
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.JsonUtils.LocatedNode
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.ref.ResolvedRefTarget
import io.ralraro.linter.internal.model.SourceLocation

import java.nio.file.Path

/**
 * Parses OpenAPI documents and exposes path, tag, and operation entries.
 */
internal class OpenApiExtractor(
    /** Source bundle this extractor views. */
    val source: OpenApiDocument
) {
    /**
     * Only these lowercase keys of a path item count as operations; other keys such as
     * `parameters` or `summary` are skipped by parseOperations.
     */
    private val httpMethods = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
    /**
     * Loaded once. When the resolver returns null, every list derived from the root is empty.
     */
    private val rootNode: JsonNode? by lazy { loadRootNode() }
    /**
     * Plain JsonUtils walk of the root, used only by forEachNode and findRefValue; it is separate
     * from the AST index in nodeIndex.
     */
    private val walkedNodes: List<LocatedNode> by lazy { collectWalkedNodes() }
    /**
     * Built from OpenApiAstWalker over the whole source rather than from walkedNodes; each entry's
     * ordinal equals its position in the list, which findParent relies on.
     */
    private val nodeIndex: OpenApiNodeIndex by lazy { buildNodeIndex() }
    private val pathEntries: List<SyntaxPathEntry> by lazy { parsePaths() }
    private val tagEntries: List<SyntaxTagEntry> by lazy { parseTags() }
    private val operationEntries: List<SyntaxOperationEntry> by lazy { parseOperations() }
    /**
     * Keyed by the raw path string; every path entry gets a key, with an empty list when its item
     * has no parameters array.
     */
    private val pathParameterMap: Map<String, List<SyntaxParameterEntry>> by lazy {
        parsePathParameters()
    }
    private val componentParameterList: List<SyntaxParameterEntry> by lazy {
        parseComponentParameters()
    }
    private val serverList: List<SyntaxServerEntry> by lazy { parseServers() }

    /** Returns the materialized root document node. */
    fun getDocument(): JsonNode? = rootNode

    /** Returns all indexed nodes for this document. */
    fun getAllNodes(): List<IndexedOpenApiNode> = nodeIndex.nodes

    /** Returns all extracted path item entries. */
    fun getPaths(): List<SyntaxPathEntry> = pathEntries

    /** Returns all extracted top-level tag entries. */
    fun getTags(): List<SyntaxTagEntry> = tagEntries

    /** Returns all extracted operation entries. */
    fun getOperations(): List<SyntaxOperationEntry> = operationEntries

    /** Returns reusable parameters defined under `components.parameters`. */
    fun getComponentParameters(): List<SyntaxParameterEntry> = componentParameterList

    /** Returns all declared top-level servers. */
    fun getServers(): List<SyntaxServerEntry> = serverList

    /** Returns all indexed nodes whose kind matches the provided node kind. */
    fun findNodesByType(kind: OpenApiNodeKind): List<IndexedOpenApiNode> = nodeIndex.nodesByKind[kind].orEmpty()

    /** Returns all indexed nodes whose kind matches any of the provided kinds. */
    fun findNodesByTypes(vararg kinds: OpenApiNodeKind): List<IndexedOpenApiNode> {
        // The set gives a quick membership test; unlike findNodesByType this scans the full list,
        // so results stay in walk order across all kinds.
        val kindSet = kinds.toSet()
        return getAllNodes().filter { kindSet.contains(it.kind) }
    }

    /**
     * Returns the parent node recorded during parse-time AST indexing.
     */
    fun findParent(node: IndexedOpenApiNode): IndexedOpenApiNode? {
        // Nodes recorded with an empty ancestor stack have a null parentOrdinal and end the
        // ancestor chain.
        val parentOrdinal = node.parentOrdinal ?: return null
        // Direct indexing works because recordEnter sets each ordinal to the list size just before
        // appending.
        return getAllNodes()[parentOrdinal]
    }

    /**
     * Returns all ancestors recorded during parse-time AST indexing.
     */
    fun getAncestors(node: IndexedOpenApiNode): Sequence<IndexedOpenApiNode> = sequence {
        // Yields from the nearest parent up to the top; the sequence is lazy, so
        // findAncestorByType stops at the first match.
        var current = findParent(node)
        while (current != null) {
            yield(current)
            current = findParent(current)
        }
    }

    /**
     * Returns the first ancestor matching the given type.
     */
    fun findAncestorByType(
        node: IndexedOpenApiNode,
        type: OpenApiNodeKind
    ): IndexedOpenApiNode? = getAncestors(node).firstOrNull { it.kind == type }

    /** Returns the path-item-level parameters declared for a given path. */
    fun getPathParameters(path: String): List<SyntaxParameterEntry> = pathParameterMap[path].orEmpty()

    /** Returns the security scheme names declared in `components.securitySchemes` and `securityDefinitions`. */
    fun getSecuritySchemeNames(): Set<String> {
        val root = rootNode ?: return emptySet()
        // path() returns a missing node instead of null, so absent sections fail the isObject
        // checks below and contribute nothing.
        val components = root.path("components").path("securitySchemes")
        val swagger = root.path("securityDefinitions")
        val component = if (components.isObject) components.fieldNames().asSequence().toSet() else emptySet()
        val legacy = if (swagger.isObject) swagger.fieldNames().asSequence().toSet() else emptySet()
        // A name present in both sections appears once in the set.
        return component + legacy
    }

    /** Returns root-level security requirements grouped by requirement set. */
    fun getSecurityRequirements(): List<List<String>> {
        val security = rootNode?.path("security")
        // A missing root or a non-array `security` gives an empty list.
        if (security == null || !security.isArray) return emptyList()
        // Non-object entries are dropped; an empty object `{}` is still kept as an empty inner
        // list.
        return security
            .filter { it.isObject }
            .map { it.fieldNames().asSequence().toList() }
    }

    /**
     * Resolves a source location back to the referenced JSON node.
     */
    fun resolveNode(location: SourceLocation): JsonNode? {
        // Resolves against the location's own source file, so unlike resolvePointer it can reach
        // documents other than the root.
        val node = source.resolver.getDocument(location.source.absoluteRef)
        return JsonUtils.resolvePointer(node, location.pointer)
    }

    /** Resolves a pointer against the root local document. */
    fun resolvePointer(pointer: String?): JsonNode? = JsonUtils.resolvePointer(rootNode, pointer)

    /**
     * Follows the `$ref`s met along the supplied location's pointer and returns the location
     * finally reached. Returns the original location when it is not in the root document or
     * a reference cannot be resolved.
     */
    fun canonicalLocation(location: SourceLocation): SourceLocation {
        val pointer = SourceLocation.normalizePointer(location.pointer) ?: return location
        // Both paths are normalized to absolute form so different spellings of the same file
        // compare equal; locations in other files are returned unchanged.
        val absolute = Path.of(location.source.absoluteRef).toAbsolutePath().normalize().toString()
        val mainAbs = Path.of(source.source).toAbsolutePath().normalize().toString()
        if (absolute != mainAbs) return location
        val root = rootNode ?: return location
        var currentSource = absolute
        var currentNode: JsonNode = root
        var currentPointer = "#/"
        // For each token, step into the child and then chase any `$ref` chain there. Example:
        // "#/paths/~1pets/get" where /pets is {"$ref":"other.yaml#/PetPath"}: after "/pets" the
        // source becomes other.yaml with pointer "#/PetPath", and "get" then yields
        // "#/PetPath/get" in that file.
        for (token in splitPointer(pointer)) {
            val index = token.toIntOrNull()
            // A numeric token indexes arrays only; on an object it is used as a field name. A
            // missing child becomes a missing node, so the ref loop is skipped, but the pointer
            // still grows.
            currentNode = if (currentNode.isArray && index != null) currentNode.path(index) else currentNode.path(token)
            // Reset for each token, so it catches cycles within one hop chain; a repeated target
            // returns the original location.
            val seenTargets = mutableSetOf<Pair<String, String>>()
            // Tokens were decoded by splitPointer and are escaped again here before joining.
            currentPointer = SourceLocation.joinPointer(currentPointer, SourceLocation.escapePointerFragment(token))
            while (currentNode.isObject) {
                val refNode = currentNode.get("\$ref") ?: break
                if (!refNode.isTextual) break
                // Any unresolvable reference abandons the walk and returns the input location.
                val target = resolveRefTarget(currentSource, refNode.asText()) ?: return location
                if (!seenTargets.add(target.source to target.pointer)) return location
                currentSource = target.source
                currentPointer = target.pointer
                currentNode = JsonUtils.resolvePointer(target.root, currentPointer) ?: return location
            }
        }
        // reportOnKey is carried over from the input location.
        return SourceLocation(currentSource, currentPointer, location.reportOnKey)
    }

    /** Walks every node in the local document. */
    fun forEachNode(action: (LocatedNode) -> Unit) {
        walkedNodes.forEach(action)
    }

    /** Returns the pointer of the first node whose `$ref` matches the supplied target. */
    fun findRefValue(ref: String): String? {
        // forEachNode cannot stop early, so once a match is found the null check skips every later
        // node; the first match in walk order wins.
        var pointer: String? = null
        forEachNode { node ->
            if (pointer != null) return@forEachNode
            val value = node.node
            if (!value.isObject) return@forEachNode
            val refValue = value.get("\$ref") ?: return@forEachNode
            if (!refValue.isTextual) return@forEachNode
            // Matching is done by refMatches; the pointer recorded is that of the object holding
            // the `$ref`.
            if (refMatches(refValue.asText(), ref)) {
                pointer = node.pointer
            }
        }
        return pointer
    }

    private fun loadRootNode(): JsonNode? = source.resolver.getDocument(source.source)

    private fun collectWalkedNodes(): List<LocatedNode> {
        val nodes = mutableListOf<LocatedNode>()
        rootNode?.let { root ->
            JsonUtils.walk(root) { node ->
                nodes += node
            }
        }
        return nodes
    }

    private fun recordEnter(
        nodes: MutableList<IndexedOpenApiNode>,
        ancestorOrdinals: ArrayDeque<Int>,
        node: AstVisitContext
    ) {
        // The ordinal is taken before appending, so it equals the node's index in the list.
        val ordinal = nodes.size
        nodes += IndexedOpenApiNode(
            ordinal = ordinal,
            location = node.location,
            node = node.node,
            kind = node.kind,
            key = node.key,
            origin = node.origin,
            refSite = node.refSite,
            referencedFrom = node.referencedFrom,
            parentOrdinal = ancestorOrdinals.lastOrNull()
        )
        // Pushed after appending, so nodes entered before the matching exit get this node as their
        // parent.
        ancestorOrdinals.addLast(ordinal)
    }

    private fun recordExit(
        ancestorOrdinals: ArrayDeque<Int>,
        @Suppress("UNUSED_PARAMETER") node: AstVisitContext
    ) {
        // Pops the node pushed by recordEnter; this depends on the walker pairing each post call
        // with an earlier pre call in nested order.
        ancestorOrdinals.removeLast()
    }

    private fun buildNodeIndex(): OpenApiNodeIndex {
        val nodes = mutableListOf<IndexedOpenApiNode>()
        val ancestorOrdinals = ArrayDeque<Int>()
        OpenApiAstWalker(source).walk(
            pre = { recordEnter(nodes, ancestorOrdinals, it) },
            post = { recordExit(ancestorOrdinals, it) }
        )
        // linkedMapOf keeps kinds in first-seen order, and each kind's list keeps walk order.
        val nodesByKind = nodes.groupByTo(linkedMapOf()) { it.kind }
        return OpenApiNodeIndex(
            nodes = nodes,
            nodesByKind = nodesByKind
        )
    }

    /**
     * Exact match or a match followed by a fragment: target "common.yaml" matches
     * "common.yaml#/Pet" but not "common.yaml.bak".
     */
    private fun refMatches(value: String, target: String): Boolean =
        value == target || value.startsWith("$target#")

    private fun splitPointer(pointer: String): List<String> {
        val trimmed = pointer.removePrefix("#/")
        // An empty pointer such as "#/" yields no tokens, so canonicalLocation ends at "#/" in the
        // main source.
        if (trimmed.isBlank()) return emptyList()
        return trimmed.split('/').map { decodePointerToken(it) }
    }

    /**
     * Replacing "~1" before "~0" keeps "~01" decoding to "~1" instead of "/".
     */
    private fun decodePointerToken(token: String): String = token.replace("~1", "/").replace("~0", "~")

    private fun resolveRefTarget(currentSource: String, ref: String): ResolvedRefTarget? {
        return RefResolver.resolveTarget(
            doc = source,
            filePath = currentSource,
            ref = ref
        )
    }

    /**
     * Non-objects and failed resolutions return null, which makes the parameter parsers drop that
     * entry.
     */
    private fun resolveObjectRef(node: JsonNode, location: SourceLocation): JsonNode? {
        if (!node.isObject) return null
        return RefResolver.resolveNode(source, node, location.source.path, location.pointer ?: "#/")?.node
    }

    /**
     * Unlike resolveObjectRef, a failed resolution falls back to the original node, and null or
     * non-object schemas pass through unchanged.
     */
    private fun resolveSchemaRef(node: JsonNode?, location: SourceLocation): JsonNode? {
        if (node == null || !node.isObject) return node
        return RefResolver.resolveNode(source, node, location.source.path, location.pointer ?: "#/")?.node ?: node
    }

    private fun parsePaths(): List<SyntaxPathEntry> {
        val paths = rootNode?.path("paths") ?: return emptyList()
        if (!paths.isObject) return emptyList()
        // Only keys starting with "/" are kept, so extension keys are dropped; keys are escaped in
        // the pointer, e.g. "/pets/{id}" becomes "#/paths/~1pets~1{id}".
        return paths.properties()
            .filter { it.key.startsWith("/") }
            .map { SyntaxPathEntry(it.key, SourceLocation(source.source, "#/paths/${SourceLocation.escapePointerFragment(it.key)}")) }
    }

    private fun parseTags(): List<SyntaxTagEntry> {
        val tags = rootNode?.path("tags") ?: return emptyList()
        if (!tags.isArray) return emptyList()
        // Every array element yields an entry even if it is not an object; name and description
        // are null unless they are strings.
        return tags.mapIndexed { index, node ->
            SyntaxTagEntry(
                name = node.path("name").takeIf { it.isTextual }?.asText(),
                description = node.path("description").takeIf { it.isTextual }?.asText(),
                location = SourceLocation(source.source, "#/tags/$index")
            )
        }
    }

    private fun parseOperations(): List<SyntaxOperationEntry> {
        val result = mutableListOf<SyntaxOperationEntry>()
        for (pathEntry in pathEntries) {
            // Paths whose pointer cannot be resolved produce no operations.
            val pathNode = resolveNode(pathEntry.location) ?: continue
            for ((method, operation) in pathNode.properties()) {
                // Non-object operation values are ignored even for valid method keys.
                if (method !in httpMethods || !operation.isObject) continue
                val operationLocation = pathEntry.location.child(method)
                val responses = operation.path("responses")
                result += SyntaxOperationEntry(
                    path = pathEntry.path,
                    method = method,
                    operationId = operation.path("operationId").takeIf { it.isTextual }?.asText(),
                    tags = operation.path("tags").let { tags ->
                        if (tags.isArray) tags.filter { it.isTextual }.map { it.asText() } else emptyList()
                    },
                    responseCodes = if (responses.isObject) responses.fieldNames().asSequence().toList() else emptyList(),
                    location = operationLocation,
                    hasSecurityField = operation.has("security"),
                    securityRequirementNames = operation.path("security").let { security ->
                        if (security.isArray) {
                            security.filter { it.isObject }.map { requirement -> requirement.fieldNames().asSequence().toList() }
                        } else {
                            emptyList()
                        }
                    },
                    parameters = parseParameterList(operation.path("parameters"), operationLocation.child("parameters"))
                )
            }
        }
        return result
    }

    private fun parsePathParameters(): Map<String, List<SyntaxParameterEntry>> {
        val result = linkedMapOf<String, List<SyntaxParameterEntry>>()
        for (entry in pathEntries) {
            val pathNode = resolveNode(entry.location)
            // A path item that cannot be resolved still gets an entry, with an empty list because
            // parseParameterList accepts null.
            result[entry.path] = parseParameterList(pathNode?.path("parameters"), entry.location.child("parameters"))
        }
        return result
    }

    private fun parseComponentParameters(): List<SyntaxParameterEntry> {
        val parameters = rootNode?.path("components")?.path("parameters") ?: return emptyList()
        if (!parameters.isObject) return emptyList()
        // Entries whose value cannot be resolved to an object are dropped; the location keeps the
        // escaped component name.
        return parameters.properties().mapNotNull { (name, value) ->
            val location = SourceLocation(source.source, "#/components/parameters/${SourceLocation.escapePointerFragment(name)}")
            val node = resolveObjectRef(value, location) ?: return@mapNotNull null
            if (!node.isObject) return@mapNotNull null
            toParameterEntry(node, location)
        }
    }

    private fun parseParameterList(node: JsonNode?, fallback: SourceLocation): List<SyntaxParameterEntry> {
        if (node == null || !node.isArray) return emptyList()
        return node.mapIndexedNotNull { index, parameter ->
            val location = fallback.child(index)
            val resolved = resolveObjectRef(parameter, location) ?: return@mapIndexedNotNull null
            if (!resolved.isObject) return@mapIndexedNotNull null
            toParameterEntry(resolved, location)
        }
    }

    private fun toParameterEntry(node: JsonNode, location: SourceLocation): SyntaxParameterEntry {
        // The schema's `$ref` is resolved first, so type checks see the target schema when
        // resolution succeeds.
        val schema = resolveSchemaRef(node.get("schema"), location.child("schema"))
        val schemaType = schema?.path("type")?.takeIf { it.isTextual }?.asText()
        return SyntaxParameterEntry(
            name = node.path("name").takeIf { it.isTextual }?.asText(),
            `in` = node.path("in").takeIf { it.isTextual }?.asText(),
            style = node.path("style").takeIf { it.isTextual }?.asText(),
            explode = node.get("explode")?.takeIf { it.isBoolean }?.asBoolean(),
            isBooleanSchema = schemaType == "boolean",
            isArraySchema = isArraySchema(schema),
            location = location
        )
    }

    private fun isArraySchema(schema: JsonNode?): Boolean {
        if (schema == null || !schema.isObject) return false
        val type = schema.path("type").takeIf { it.isTextual }?.asText()
        // A schema with only `items`, such as {"items":{}}, also counts as an array.
        return type == "array" || schema.has("items") || schema.has("prefixItems")
    }

    private fun parseServers(): List<SyntaxServerEntry> {
        val servers = rootNode?.path("servers") ?: return emptyList()
        if (!servers.isArray) return emptyList()
        return servers.mapIndexed { index, server ->
            val location = SourceLocation(source.source, "#/servers/$index")
            SyntaxServerEntry(
                url = server.path("url").takeIf { it.isTextual }?.asText(),
                location = location,
                variables = server.path("variables").takeIf { it.isObject }?.properties()?.map { (name, variable) ->
                    SyntaxServerVariableEntry(
                        name = name,
                        defaultValue = variable.path("default").takeIf { it.isTextual }?.asText(),
                        enumValues = variable.get("enum")?.takeIf { it.isArray }?.filter { it.isTextual }?.map { it.asText() },
                        location = location.child("variables").child(name)
                    )
                } ?: emptyList()
            )
        }
    }
}
