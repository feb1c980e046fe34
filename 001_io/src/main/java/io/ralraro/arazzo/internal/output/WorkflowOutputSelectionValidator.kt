/*
 * Checks workflow output selections and turns each one into a normalized key path plus per-segment
 * records. validateAll first rejects duplicate names across the whole list. It then validates each
 * selection in order: name format, segment types, an Arazzo expression built from the root and
 * path, and finally the normalized pointer parsed from that expression. Every rejection goes
 * through fail, so callers receive a ContractException prefixed with the offending output's name.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.core.pattern.ContractException

class WorkflowOutputSelectionValidator {

    /**
     * Duplicates are checked before any single selection, so a list with both a duplicate name and
     * a bad path reports the duplicate.
     */
    fun validateAll(selections: List<WorkflowOutputSelection>): List<ValidatedWorkflowOutputSelection> {
        ensureUniqueNames(selections)
        return selections.map(::validateSelection)
    }

    private fun validateSelection(selection: WorkflowOutputSelection): ValidatedWorkflowOutputSelection {
        if (!outputNamePattern.matches(selection.name)) {
            fail(selection, "output name must contain only letters, digits, '.', '_' or '-'")
        }

        val path = validatePath(selection)
        val expression = toExpression(selection, path)
        // Any exception from parsing or normalizing the built expression becomes a contract
        // failure instead of escaping.
        val keyPath = runCatching {
            PointerSegment.normalizePointer(ArazzoExpression(expression).toJson())
        }.getOrElse {
            fail(selection, "path cannot be represented by the current Arazzo expression parser")
        }
        // Each segment records the dotted prefix of the raw path up to itself, e.g. ["items", 0,
        // "id"] gives "items", "items.0", "items.0.id".
        val pathSegments = selection.path.mapIndexed { index, segment ->
            val pathPrefix = selection.path.take(index + 1).joinToString(".")
            when (segment) {
                is String -> PointerSegment.KeySegment(segment, keyPath, pathPrefix)
                is Number -> PointerSegment.IndexSegment(segment.toString().toInt(), keyPath, pathPrefix)
                else -> fail(selection, "path segments must be strings or non-negative integer indices")
            }
        }

        return ValidatedWorkflowOutputSelection(keyPath, pathSegments, selection)
    }

    /**
     * Strings pass through unchanged. A number must print as a non-negative integer, so 3L becomes
     * 3, while 2.5, 3.0 and -1 are rejected.
     */
    private fun validatePath(selection: WorkflowOutputSelection): List<Any> {
        if (selection.path.isEmpty()) fail(selection, "path must select a field")
        return selection.path.map { segment ->
            when (segment) {
                is String -> segment
                is Number -> segment.toString().toIntOrNull()?.takeIf { it >= 0 }
                    ?: fail(selection, "array indices must be non-negative integers")
                else -> fail(selection, "path segments must be strings or non-negative integer indices")
            }
        }
    }

    private fun toExpression(selection: WorkflowOutputSelection, path: List<Any>): String {
        return when (selection.root) {
            // Header roots take exactly one string segment, which must be a token without '.',
            // e.g. ["X-Trace"] under $response.header gives "$response.header.X-Trace".
            messageHeaderRoot, responseHeaderRoot -> (path.singleOrNull() as? String)
                ?.also { name ->
                    if (!headerNamePattern.matches(name) || name.contains('.')) {
                        fail(selection, "header name '$name' cannot be referenced by the current expression parser")
                    }
                }
                ?.let { "${selection.root}.$it" }
                ?: fail(selection, "header values require a single header-name path segment")

            // Status paths use dot and bracket syntax: ["a", 0] gives "$response.status.a[0]".
            responseStatusRoot -> selection.root + toExpressionPath(path, selection)
            // Body and payload roots use a JSON Pointer fragment: ["a/b", 0] gives
            // "$response.body#/a~1b/0".
            responseBodyRoot, messagePayloadRoot -> "${selection.root}#/${path.joinToString("/") { toPointerToken(it, selection) }}"
            else -> fail(selection, "root '${selection.root}' is not supported")
        }
    }

    private fun toExpressionPath(path: List<Any>, selection: WorkflowOutputSelection): String {
        return path.joinToString(separator = "") { segment ->
            when (segment) {
                is String -> {
                    if (!propertyNamePattern.matches(segment)) {
                        fail(selection, "property '$segment' cannot be referenced by the current expression parser")
                    }
                    ".$segment"
                }

                is Int -> "[$segment]"
                else -> fail(selection, "path contains an unsupported segment")
            }
        }
    }

    private fun toPointerToken(segment: Any, selection: WorkflowOutputSelection): String {
        val text = when (segment) {
            is String -> segment
            is Int -> segment.toString()
            else -> fail(selection, "path contains an unsupported segment")
        }
        // Only string segments can be empty here, since an integer always prints at least one
        // digit.
        if (text.isEmpty()) fail(selection, "empty property names cannot be referenced by the current path parser")
        // JSON Pointer escaping of '~' and '/'
        return text.replace("~", "~0").replace("/", "~1")
    }

    /**
     * Insertion-ordered sets list duplicates in the order they first repeat, and each name appears
     * once even if it occurs three times.
     */
    private fun ensureUniqueNames(selections: List<WorkflowOutputSelection>) {
        val names = LinkedHashSet<String>()
        val duplicates = LinkedHashSet<String>()
        selections.forEach { selection ->
            if (!names.add(selection.name)) {
                duplicates += selection.name
            }
        }
        if (duplicates.isNotEmpty()) {
            throw ContractException("Workflow output names must be unique: ${duplicates.joinToString()}")
        }
    }

    /**
     * Returning Nothing lets fail serve as an else branch or elvis fallback inside expressions.
     */
    private fun fail(selection: WorkflowOutputSelection, message: String): Nothing {
        throw ContractException("Invalid workflow output '${selection.name}': $message")
    }

    private companion object {
        const val responseBodyRoot = "\$response.body"
        const val messageHeaderRoot = "\$message.header"
        const val responseStatusRoot = "\$response.status"
        const val responseHeaderRoot = "\$response.header"
        const val messagePayloadRoot = "\$message.payload"
        val outputNamePattern = Regex("^[A-Za-z0-9._-]+$")
        /**
         * Header names are limited to HTTP token characters. '.' passes this pattern but is
         * rejected separately in toExpression.
         */
        val headerNamePattern = Regex("^[!#\$%&'*+.^_`|~0-9A-Za-z-]+$")
        /**
         * Status-path properties must look like identifiers: a letter, '_' or '$', followed by
         * letters, digits, '_' or '$'.
         */
        val propertyNamePattern = Regex("^[A-Za-z_\$][A-Za-z0-9_\$]*\$")
    }
}
