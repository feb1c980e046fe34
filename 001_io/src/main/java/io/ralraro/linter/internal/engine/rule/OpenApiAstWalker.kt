/*
 * Walks the raw JSON tree of an OpenAPI document depth-first, calling pre on each node before its
 * children and post after them. Each node is wrapped in an AstVisitContext whose kind kindOf
 * infers from its JSON pointer. A textual $ref is resolved through RefResolver, and its target is
 * walked in place of the referring node's own keys. origin, refSite and referencedFrom record
 * where that referenced content came from. One visiting set is shared across the whole walk and is
 * never cleared.
 */
package io.ralraro.linter.internal.engine.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.SourceLocation

class OpenApiAstWalker(private val document: OpenApiDocument) {
    /**
     * Fails with IllegalStateException when JsonUtils.rootOf yields null, so a walker exists only
     * for a document with a raw tree.
     */
    private val tree = JsonUtils.rootOf(document) ?: error("OpenAPI raw tree unavailable for AST walk.")

    /**
     * Starts at pointer "#/" of document.source with kind DOCUMENT; each call gets a fresh
     * visiting set, so repeated walks follow every reference again.
     */
    fun walk(pre: (AstVisitContext) -> Unit, post: (AstVisitContext) -> Unit) {
        visit(
            context = AstVisitContext(
                location = SourceLocation(document.source, "#/"),
                node = tree,
                kind = OpenApiNodeKind.DOCUMENT,
                key = null
            ),
            pre = pre,
            post = post,
            visiting = linkedSetOf()
        )
    }

    /**
     * pre fires before the $ref check, so the referring node itself is reported; when it holds a
     * textual $ref, its other keys are not descended into and post fires after the target subtree.
     */
    private fun visit(
        context: AstVisitContext,
        pre: (AstVisitContext) -> Unit,
        post: (AstVisitContext) -> Unit,
        visiting: MutableSet<String>
    ) {
        pre(context)

        val refText = context.node.get("\$ref")?.takeIf { it.isTextual }?.asText()
        if (refText != null) {
            // Resolution is relative to the absoluteRef of the current node's source, so a
            // relative ref inside an external file resolves against that file; a null target is
            // skipped and the node is still closed by post.
            val target = RefResolver.resolveTarget(document, context.location.source.absoluteRef, refText)
            if (target != null) {
                // Each resolved target is followed only once, which guards against reference cycles
                val visitKey = "${target.source}#${target.pointer}"
                if (visiting.add(visitKey)) {
                    JsonUtils.resolvePointer(target.root, target.pointer)?.let { targetNode ->
                        val normalizedTargetPointer = SourceLocation.normalizePointer(target.pointer)
                        // A reference to a whole document keeps the kind of the referring node
                        val targetKind = if (normalizedTargetPointer == "#/") {
                            context.kind
                        } else {
                            kindOf(target.pointer, context.key)
                        }
                        // refSite points at the $ref that pulled the content in; when the current
                        // node is a document root already reached through a reference, that
                        // earlier refSite is carried on, so a chain of whole-document references
                        // reports the earlier $ref rather than the intermediate root.
                        val resolvedRefSite =
                            if (SourceLocation.normalizePointer(context.location.pointer) == "#/" &&
                                context.refSite != null
                            ) {
                                context.refSite
                            } else {
                                context.location
                            }
                        // The target reuses the referring node's key, and referencedFrom is set at
                        // the first reference and kept through nested ones.
                        visit(
                            context = AstVisitContext(
                                location = SourceLocation(target.source, target.pointer),
                                node = targetNode,
                                kind = targetKind,
                                key = context.key,
                                origin = SourceLocation(target.source, target.pointer),
                                refSite = resolvedRefSite,
                                referencedFrom = context.referencedFrom ?: context.location
                            ),
                            pre = pre,
                            post = post,
                            visiting = visiting
                        )
                    }
                }
            }
            post(context)
            return
        }

        when {
            context.node.isObject -> {
                // Children are walked in field order, each inheriting the parent's origin, refSite
                // and referencedFrom through visitChild.
                context.node.properties().forEach { (name, child) ->
                    visitChild(context, name, child, pre, post, visiting)
                }
            }
            context.node.isArray -> {
                context.node.forEachIndexed { index, child ->
                    visitChild(context, index.toString(), child, pre, post, visiting)
                }
            }
        }

        post(context)
    }

    private fun visitChild(
        parent: AstVisitContext,
        childKey: String,
        child: JsonNode,
        pre: (AstVisitContext) -> Unit,
        post: (AstVisitContext) -> Unit,
        visiting: MutableSet<String>
    ) {
        // Only the pointer gets the escaped key; the raw key is stored as key and given to kindOf,
        // which unescapes pointer segments again.
        val childPointer = SourceLocation.joinPointer(
            parent.location.pointer,
            SourceLocation.escapePointerFragment(childKey)
        )
        visit(
            context = AstVisitContext(
                location = SourceLocation(parent.location.source, childPointer),
                node = child,
                kind = kindOf(childPointer, childKey),
                key = childKey,
                origin = parent.origin,
                refSite = parent.refSite,
                referencedFrom = parent.referencedFrom
            ),
            pre = pre,
            post = post,
            visiting = visiting
        )
    }

    /**
     * Branches are checked top to bottom and the first match wins:
     * "#/components/schemas/Pet/properties/get" has "schemas" above its last segment, so it is
     * SCHEMA, not OPERATION; "#/components/schemas" itself reaches the later "schemas" in segments
     * branch and is also SCHEMA.
     */
    private fun kindOf(pointer: String, key: String?): OpenApiNodeKind {
        // A null or root pointer yields no segments and hence DOCUMENT; "~1" is replaced before
        // "~0", the JSON Pointer order, so "~01" decodes to "~1" rather than "/".
        val segments = SourceLocation.normalizePointer(pointer)
            ?.removePrefix("#/")
            ?.takeIf { it.isNotBlank() }
            ?.split('/')
            ?.map { segment ->
                segment.replace("~1", "/").replace("~0", "~")
            }
            .orEmpty()

        if (segments.isEmpty()) return OpenApiNodeKind.DOCUMENT

        val last = segments.last()
        val secondLast = segments.getOrNull(segments.lastIndex - 1)

        return when {
            segments == listOf("paths") -> OpenApiNodeKind.PATHS
            // Only a direct child of paths is a PATH_ITEM: "#/paths/~1pets" gives ["paths",
            // "/pets"], while "#/paths/~1pets/get" falls through to OPERATION.
            segments.size == 2 && segments.firstOrNull() == "paths" -> OpenApiNodeKind.PATH_ITEM
            // Below a schema, keys such as "get" or "content" are property or schema names, not
            // operations or content.
            segments.dropLast(1).any { it == "schema" || it == "schemas" } -> OpenApiNodeKind.SCHEMA
            last in HTTP_METHODS -> OpenApiNodeKind.OPERATION
            // query and entries under additionalOperations count as operations alongside
            // HTTP_METHODS.
            last == "query" -> OpenApiNodeKind.OPERATION
            secondLast == "additionalOperations" -> OpenApiNodeKind.OPERATION
            // Container checks use last and member checks use secondLast:
            // "#/paths/~1p/get/responses/200" has secondLast "responses" and is RESPONSE.
            last == "parameters" -> OpenApiNodeKind.PARAMETERS
            secondLast == "parameters" -> OpenApiNodeKind.PARAMETER
            last == "requestBody" -> OpenApiNodeKind.REQUEST_BODY
            last == "responses" -> OpenApiNodeKind.RESPONSES
            secondLast == "responses" -> OpenApiNodeKind.RESPONSE
            last == "content" -> OpenApiNodeKind.CONTENT
            secondLast == "content" -> OpenApiNodeKind.MEDIA_TYPE
            "schema" in segments || "schemas" in segments -> OpenApiNodeKind.SCHEMA
            last == "components" -> OpenApiNodeKind.COMPONENTS
            last == "tags" -> OpenApiNodeKind.TAGS
            secondLast == "tags" -> OpenApiNodeKind.TAG
            last == "servers" -> OpenApiNodeKind.SERVERS
            secondLast == "servers" -> OpenApiNodeKind.SERVER
            last == "variables" -> OpenApiNodeKind.SERVER_VARIABLES
            secondLast == "variables" -> OpenApiNodeKind.SERVER_VARIABLE
            last == "headers" -> OpenApiNodeKind.HEADERS
            secondLast == "headers" -> OpenApiNodeKind.HEADER
            last == "links" -> OpenApiNodeKind.LINKS
            secondLast == "links" -> OpenApiNodeKind.LINK
            last == "callbacks" -> OpenApiNodeKind.CALLBACKS
            secondLast == "callbacks" -> OpenApiNodeKind.CALLBACK
            last == "examples" -> OpenApiNodeKind.EXAMPLES
            else -> when {
                // key matters only here: a node keyed "example" is EXAMPLE when no earlier branch
                // matched, and a $ref target reuses the referring key, so referenced examples keep
                // this kind.
                key == "example" || secondLast == "examples" -> OpenApiNodeKind.EXAMPLE
                last == "info" -> OpenApiNodeKind.INFO
                else -> OpenApiNodeKind.UNKNOWN
            }
        }
    }

    private companion object {
        /**
         * Matched exactly, so only lowercase method names become operations.
         */
        val HTTP_METHODS = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
    }
}
