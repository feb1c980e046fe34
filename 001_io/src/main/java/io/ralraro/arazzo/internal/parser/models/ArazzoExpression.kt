/*
 * Holds a raw Arazzo runtime expression: toString returns it unchanged, while JSON serialization
 * returns a normalized form. Normalization removes optional braces and the leading $, rewrites the
 * core path, then puts both back. Only paths rooted at request, response, payload or message with
 * a known source are rewritten. Payload and body sources become a JSON Pointer after #, while
 * header, path and query keep dotted form. Everything else passes through, though it still comes
 * back with a leading $.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils

data class ArazzoExpression(val expression: String) {
    fun strip(): String {
        return ArazzoWorkflowUtils.toExpressionName(expression)
    }

    @JsonValue
    fun toJson(): String {
        return processExpression(expression)
    }

    override fun toString(): String {
        return expression
    }

    /**
     * Records whether the input was brace-wrapped, so reassemble can restore the same shape around
     * the rewritten core.
     */
    private data class ExpressionContext(val hasBraces: Boolean, val corePath: String) {
        fun reassemble(processedPath: String): String {
            // Guarantees a leading $, so a core of request.body comes back as $request.body.
            val core = if (processedPath.startsWith("$")) processedPath else "$" + processedPath
            return if (hasBraces) "{${core}}" else core
        }
    }

    private fun processExpression(rawExpression: String): String {
        val context = parseWrappers(rawExpression)
        
        val transformedCore = transformCorePath(context.corePath)
        
        return context.reassemble(transformedCore)
    }

    private fun parseWrappers(raw: String): ExpressionContext {
        val trimmed = raw.trim()
        // Braces count only as a pair at both ends of the trimmed text, and whitespace just inside
        // them is dropped too.
        val isWrapped = trimmed.startsWith("{") && trimmed.endsWith("}")
        
        val inner = if (isWrapped) trimmed.substring(1, trimmed.length - 1).trim() else trimmed
        val leadDollar = inner.startsWith("$")
        val core = if (leadDollar) inner.substring(1) else inner
        
        return ExpressionContext(isWrapped, core)
    }

    private fun transformCorePath(path: String): String {
        // Bare keywords are kept as they are, so {$url} serializes unchanged.
        if (path in KEYWORDS) {
            return path
        }

        // limit = 3 keeps every further dot inside the third part, so $response.body.data.id
        // splits into response, body and data.id.
        val parts = path.split('.', limit = 3)
        val root = parts.getOrNull(0) ?: return path
        
        // Roots outside ROOTS, such as inputs or steps, pass through untouched.
        if (root !in ROOTS) {
            return path
        }
        
        return handleRoots(root, parts, path)
    }

    private fun handleRoots(
        root: String,
        parts: List<String>,
        originalPath: String
    ): String {
        // A root with no source, such as $response alone, is not rewritten.
        val sourceNode = parts.getOrNull(1) ?: return originalPath
        val remainder = parts.getOrNull(2).orEmpty()

        // Splits a letters-only source name from its trailing bracket groups, so body[0] gives
        // name body and indices [0]. A node the regex rejects is used whole as the name, with no
        // indices.
        val matchResult = SOURCE_REGEX.matchEntire(sourceNode)
        val sourceName = matchResult?.groupValues?.get(1) ?: sourceNode
        val sourceIndices = matchResult?.groupValues?.get(2).orEmpty()
        // Non-null only when the source node parses as its name plus exactly one key segment; a
        // parse failure gives null instead of throwing.
        val bracketedKey = runCatching {
            PointerSegment.parseSegments(sourceNode).drop(1).singleOrNull() as? PointerSegment.KeySegment
        }.getOrNull()
        
        return when (sourceName) {
            "payload", "body" -> buildBodyReference(
                root = root,
                sourceName = sourceName,
                indices = sourceIndices,
                remainder = remainder
            )

            "header", "path", "query" -> buildStandardSourceReference(
                root = root,
                sourceName = sourceName,
                bracketedSourceKey = bracketedKey,
                sourceIndices = sourceIndices,
                remainder = remainder,
            )

            else -> originalPath
        }
    }

    private fun buildStandardSourceReference(
        root: String,
        sourceName: String,
        bracketedSourceKey: PointerSegment.KeySegment?,
        sourceIndices: String,
        remainder: String,
    ): String {
        // A bracketed key with nothing after it becomes the plain dotted form root.source.key.
        if (bracketedSourceKey != null && remainder.isEmpty()) {
            return "$root.$sourceName.${bracketedSourceKey.key}"
        }

        return buildStandardReference(root, sourceName, sourceIndices, remainder)
    }

    private fun buildBodyReference(
        root: String,
        sourceName: String,
        indices: String,
        remainder: String
    ): String {
        val tokens = StringBuilder()
        if (indices.isNotEmpty()) {
            tokens.append(indices)
        }

        // The dot lets the indices and the remainder be parsed as one segment path.
        if (indices.isNotEmpty() && remainder.isNotEmpty()) {
            tokens.append(".")
        }

        if (remainder.isNotEmpty()) {
            tokens.append(remainder)
        }
        
        val pointer = internalToJsonPointer(tokens.toString())
        
        // For $response.body, with no indices or remainder, the pointer is empty, so the result
        // stays $response.body with no fragment.
        return if (pointer.isEmpty()) "$root.$sourceName" else "$root.$sourceName#$pointer"
    }

    private fun buildStandardReference(
        root: String,
        sourceName: String,
        indices: String,
        remainder: String
    ): String {
        val sourceWithIndices = "$sourceName$indices"
        return if (remainder.isEmpty()) {
             "$root.$sourceWithIndices"
        } else {
             "$root.$sourceWithIndices.$remainder"
        }
    }

    companion object {
        /**
         * The second group captures everything from the first [ to the last ], covering several
         * bracket groups at once.
         */
        private val SOURCE_REGEX = Regex("^([a-zA-Z]+)((?:\\[.*])+)?$")
        private val ROOTS = setOf("request", "response", "payload", "message")
        private val KEYWORDS = setOf("url", "method", "statusCode")

        /**
         * Turns each parsed segment into a pointer token, joins the tokens with /, and puts one /
         * in front. ~ is escaped to ~0 before / becomes ~1, so a key a/b becomes a~1b and the ~
         * added there is not escaped again.
         */
        fun internalToJsonPointer(internalPath: String): String {
            return internalPath.let {
                if (it.isEmpty()) {
                    ""
                } else {
                    PointerSegment.parseSegments(it).map { segment ->
                        when (segment) {
                            is PointerSegment.KeySegment -> segment.key
                            is PointerSegment.IndexSegment -> segment.index.toString()
                        }
                    }.joinToString("/", "/") { token ->
                        token.replace("~", "~0").replace("/", "~1")
                    }
                }
            }
        }
    }
}
