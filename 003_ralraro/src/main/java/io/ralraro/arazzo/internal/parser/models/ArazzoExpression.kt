/*
 * Wraps an Arazzo runtime expression and, on Jackson serialisation, rewrites body and payload
 * references into JSON Pointer form. parseWrappers records brace wrapping and strips braces and
 * the leading dollar, transformCorePath and handleRoots split the rest into root, source and
 * remainder, and ExpressionContext.reassemble restores the wrapping.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.arazzo.internal.async.ValueUtils

data class ArazzoExpression(val expression: String) {
    /**
     * Strips the expression of its wrappers.
     *
     * @return The raw expression.
     */
    fun strip(): String {
        return ValueUtils.normalize(expression)
    }

    /**
     * Converts the expression to a JSON string.
     * Outer braces and a leading '$' are kept; body references are turned into JSON pointers.
     *
     * Example transformations:
     * - `$request.body.a.b` -> `$request.body#/a/b`
     * - `$request.body[1].a` -> `$request.body#/1/a`
     *
     * @return The JSON representation of the expression.
     */
    @JsonValue
    fun toJson(): String {
        return processExpression(expression)
    }

    private data class ExpressionContext(
        val isWrapped: Boolean,
        val corePath: String
    ) {
        fun reassemble(transformedPath: String): String {
            // The dollar is always prepended, so an input written without one, such as "url",
            // comes out as "$url".
            return if (isWrapped) "{\$$transformedPath}" else "\$$transformedPath"
        }
    }

    private fun processExpression(rawExpression: String): String {
        val context = parseWrappers(rawExpression)
        val finalPath = transformCorePath(context.corePath)
        return context.reassemble(finalPath)
    }

    /**
     * Extracts wrappers (${}) and returns the inner path and structure info.
     */
    private fun parseWrappers(raw: String): ExpressionContext {
        val trimmed = raw.trim()

        // Only text that both starts with "{" and ends with "}" counts as wrapped; the inner text
        // is trimmed again.
        val isWrapped = trimmed.startsWith("{") && trimmed.endsWith("}")
        val innerPath = if (isWrapped) {
            trimmed.substring(1, trimmed.length - 1).trim()
        } else {
            trimmed
        }

        val corePath = if (innerPath.startsWith("$")) {
            innerPath.substring(1)
        } else {
            innerPath
        }

        return ExpressionContext(isWrapped, corePath)
    }

    /**
     * Applies the domain-specific mapping rules to the core path.
     */
    private fun transformCorePath(path: String): String {
        // Bare keywords have no source part and pass through unchanged.
        if (path in KEYWORDS) return path

        // With limit 3, every later dot stays in the remainder: "response.body.a.b" gives
        // ["response", "body", "a.b"].
        val parts = path.split('.', limit = 3)
        val root = parts.getOrNull(0) ?: return path

        return if(root in ROOTS) {
            handleRoots(root, parts, path)
        } else {
            path
        }
    }

    private fun handleRoots(root: String, parts: List<String>, originalPath: String): String {
        val source = parts.getOrNull(1) ?: return originalPath

        val remainder = parts.getOrNull(2) ?: ""
        // A source that fails the regex keeps its full text, matches no case below and leaves the
        // path unchanged.
        val sourceMatch = SOURCE_REGEX.matchEntire(source)
        val cleanSource = sourceMatch?.groupValues?.get(1) ?: source
        val indices = sourceMatch?.groupValues?.get(2) ?: ""

        // Header, path and query rebuild to the same text; body and payload both become a body
        // reference.
        return when(cleanSource) {
            "header" -> buildStandardReference(root, cleanSource, indices, remainder)
            "payload" -> buildBodyReference(root, indices, remainder)
            "body" -> buildBodyReference(root, indices, remainder)
            "path" -> buildStandardReference(root, cleanSource, indices, remainder)
            "query" -> buildStandardReference(root, cleanSource, indices, remainder)
            else -> originalPath
        }
    }

    private fun buildBodyReference(root: String, indices: String, remainder: String): String {
        val rawJsonPath = buildString {
            if (indices.isNotEmpty()) {
                append(indices)
            }

            // The dot keeps indices and remainder apart for the pointer splitter: "[1]" and "a"
            // give "[1].a", then "/1/a".
            if (indices.isNotEmpty() && remainder.isNotEmpty()) {
                append(".")
            }

            if (remainder.isNotEmpty()) {
                append(remainder)
            }
        }
        val pointer = internalToJsonPointer(rawJsonPath)
        // With neither indices nor remainder, "$response.body" yields "response.body" with no "#".
        return if (pointer.isEmpty()) {
            "$root.body"
        } else {
            "$root.body#$pointer"
        }
    }

    private fun buildStandardReference(root: String, source: String, indices: String, remainder: String): String {
        val body = "$source$indices"

        return if(remainder.isEmpty()) {
            "$root.$body"
        } else {
            "$root.$body.$remainder"
        }
    }

    companion object {
        /**
         * Group 2 captures one or more bracket groups of any content; when absent its value is
         * empty, meaning no indices.
         */
        private val SOURCE_REGEX = Regex("^([a-zA-Z]+)((?:\\[.*])+)?$")
        private val ROOTS = setOf("request", "response", "payload")
        private val KEYWORDS = setOf("url", "method", "statusCode")

        /**
         * Splits on any run of dots and brackets and drops empty pieces, so "[1].a" yields keys
         * "1" and "a" and the pointer "/1/a".
         */
        fun internalToJsonPointer(internalPath: String): String {
            if (internalPath.isEmpty()) return ""

            val keys = Regex("[.\\[\\]]+").split(internalPath).filter { it.isNotEmpty() }

            return keys.joinToString(separator = "/", prefix = "/") { key ->
                // RFC 6901: '~' must be escaped as '~0', and '/' as '~1'
                key.replace("~", "~0").replace("/", "~1")
            }
        }
    }
}
