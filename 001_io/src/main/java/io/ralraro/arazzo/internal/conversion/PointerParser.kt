/*
 * Parses path expressions in two ways. Plain JSON Pointers become unescaped string tokens, and
 * mixed dot, bracket and '#/' paths become PointerSegment lists. parseSegments normalizes the
 * input with toExpressionName and lets ParseContext choose one of four modes. It then runs that
 * mode's parser and stamps each segment with the normalized source and a cumulative location
 * string. Pointer parts are split on '/' and unescaped with the shared ~0/~1 rules, while dot and
 * bracket parts go to PathParser. normalizePointer reuses parseSegments and rebuilds a canonical
 * string with the same formatting as the locations.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.arazzo.internal.step.toExpressionName

object PointerParser {
    /**
     * Keys that match this pattern print in dot form; any other key uses quoted brackets, so 'a-b'
     * becomes ['a-b'].
     */
    private val IDENTIFIER_PATTERN = Regex("^[A-Za-z_$][A-Za-z0-9_$]*$")

    /**
     * Parses a JSON Pointer string into a list of
     * fully-unescaped reference tokens.
     *
     * Rules:
     * - `""` returns an empty token list
     * - a non-empty pointer without a leading `/` is invalid
     * - `/` returns one empty token
     * - `~1` unescapes to `/`
     * - `~0` unescapes to `~`
     */
    fun parseJsonPointer(pointer: String): List<String> {
        if (pointer.isEmpty()) return emptyList()
        if (!pointer.startsWith("/")) {
            throw IllegalArgumentException("JSON Pointer must start with '/'")
        }
        // Splitting keeps empty tokens, so "/a//b" gives ["a", "", "b"]. Each token is unescaped
        // only after the split, so an escaped ~1 never acts as a separator.
        return pointer.substring(1).splitTokens().map(::unescapeToken)
    }

    /**
     * Always emits the trailing token, so n slashes yield n+1 tokens, including empty ones at
     * either end: "a/" gives ["a", ""].
     */
    private fun String.splitTokens(): List<String> {
        val tokens = mutableListOf<String>()
        var tokenStart = 0
        for (index in indices) {
            if (this[index] == '/') {
                tokens.add(substring(tokenStart, index))
                tokenStart = index + 1
            }
        }
        tokens.add(substring(tokenStart))
        return tokens
    }

    /**
     * Consumes each '~' together with the character after it as one pair, so "~01" becomes "~1",
     * not "/".
     */
    private fun unescapeToken(token: String): String {
        val builder = StringBuilder()
        var index = 0

        while (index < token.length) {
            val current = token[index]
            if (current != '~') {
                builder.append(current)
                index++
                continue
            }

            // A lone trailing '~', as in "a~", has no escape character and is rejected.
            if (index + 1 >= token.length) {
                throw IllegalArgumentException("JSON Pointer contains an incomplete '~' escape")
            }

            builder.append(
                when (val escaped = token[index + 1]) {
                    '0' -> '~'
                    '1' -> '/'
                    else -> throw IllegalArgumentException("JSON Pointer contains invalid '~$escaped' escape")
                }
            )
            index += 2
        }

        return builder.toString()
    }

    /**
     * Blank input after normalization returns an empty list. Otherwise any mode that yields no
     * segments fails below.
     */
    fun parseSegments(path: String): List<PointerSegment> {
        val normalizedPath = path.toExpressionName()
        if (normalizedPath.isBlank()) return emptyList()

        val context = ParseContext(path, normalizedPath)
        val segments = when (context.mode) {
            PathMode.FullPathWithPointerSuffix -> parseHybridPath(context)
            PathMode.RelativeDotFragment -> parseRelativeDot(context)
            PathMode.PointerFragment -> parsePointerFragment(context)
            PathMode.FullNormalPath -> parseNormalPath(normalizedPath, context)
        }.attachParent(normalizedPath)

        if (segments.isEmpty()) {
            throw context.invalidPathError("Expected at least one path segment")
        }

        return segments
    }

    /**
     * Rebuilds the path from its segments: key a followed by index 0 formats as "a[0]", and a
     * first key "a b" formats as "['a b']".
     */
    fun normalizePointer(path: String): String {
        return parseSegments(path).toPointerString()
    }

    private fun parseHybridPath(context: ParseContext): List<PointerSegment> {
        // The first '#/' separates the normal prefix from the pointer suffix: "a.b#/c/0" gives the
        // prefix "a.b" and the pointer "#/c/0".
        val hashIndex = context.normalizedPath.indexOf("#/")
        val prefixPath = context.normalizedPath.substring(0, hashIndex)
        // A stray '#' before the first '#/', as in "a#b#/c", is rejected.
        if (prefixPath.contains('#')) {
            throw context.invalidPathError("Invalid JSON Pointer marker")
        }

        val normalSegments = parseNormalPath(prefixPath, context)
        val pointerSegments = parsePointerSegments(context.normalizedPath.substring(hashIndex), context)

        return normalSegments + pointerSegments
    }

    private fun parseRelativeDot(context: ParseContext): List<PointerSegment> {
        // Only one leading dot is removed, so ".a.b" parses as "a.b" and "." alone fails.
        val suffixPath = context.normalizedPath.removePrefix(".")
        if (suffixPath.isEmpty()) {
            throw context.invalidFragmentError("Expected a segment after '.'")
        }
        return parseNormalPath(suffixPath, context)
    }

    private fun parsePointerFragment(context: ParseContext): List<PointerSegment> {
        val pointerPath = when {
            context.normalizedPath.startsWith("#/") -> context.normalizedPath
            // A bare "/a" is treated as "#/a", so both forms produce the same segments.
            context.normalizedPath.startsWith("/") -> "#" + context.normalizedPath
            else -> throw context.invalidFragmentError("Invalid JSON Pointer fragment")
        }
        return parsePointerSegments(pointerPath, context)
    }

    private fun parseNormalPath(path: String, context: ParseContext): List<PointerSegment> {
        // A blank input, such as an empty prefix before '#/', yields no segments rather than an
        // error.
        if (path.isBlank()) return emptyList()
        if (path.contains('#')) {
            throw context.invalidPathError("Invalid JSON Pointer marker")
        }

        return PathParser(path, context).parseSegments()
    }

    private fun parsePointerSegments(path: String, context: ParseContext): List<PointerSegment> {
        if (!path.startsWith("#/")) {
            throw context.toParseError("Expected JSON Pointer to start with '#/'")
        }

        // Unlike parseJsonPointer, empty tokens are rejected here: "#/" splits into [""], and both
        // "#/a//b" and a trailing '/' fail.
        val encodedSegments = path.removePrefix("#/").split('/')
        if (encodedSegments.isEmpty() || encodedSegments.any { segment -> segment.isEmpty() }) {
            throw context.toParseError("Invalid JSON Pointer")
        }

        // Unescaping happens before segmentOf, so "~10" becomes the key "/0", while "0" becomes an
        // index.
        return encodedSegments.map { segment ->
            segmentOf(unescapePointer(segment, context), context.normalizedPath)
        }
    }

    private fun unescapePointer(token: String, context: ParseContext): String {
        try {
            return unescapeToken(token)
        } catch (e: IllegalArgumentException) {
            throw context.toParseError(e.message ?: "Invalid JSON Pointer escape")
        }
    }

    /**
     * Any token accepted by toIntOrNull becomes an index, so "01" gives 1 and "-1" gives -1, while
     * a value beyond Int range stays a key. Source and location stay blank until attachParent
     * fills them.
     */
    fun segmentOf(token: String, source: String): PointerSegment {
        val index = token.toIntOrNull()
        return when {
            index != null -> PointerSegment.IndexSegment(index, source, "")
            else -> PointerSegment.KeySegment(token, source, "")
        }
    }

    /**
     * Sets the source of each segment and records the normalized path up to and including it.
     */
    private fun List<PointerSegment>.attachParent(parent: String): List<PointerSegment> {
        // The builder keeps growing across the map, so each location is the prefix ending at its
        // own segment: key a, key b and index 2 give "a", "a.b" and "a.b[2]".
        val location = StringBuilder()
        return map { segment ->
            location.append(segment.format(isFirst = location.isEmpty()))
            val currentLocation = location.toString()
            // Each subclass is copied separately because copy exists only on the data subclasses.
            when (segment) {
                is PointerSegment.KeySegment -> segment.copy(source = parent, location = currentLocation)
                is PointerSegment.IndexSegment -> segment.copy(source = parent, location = currentLocation)
            }
        }
    }

    /**
     * Uses the same concatenation as attachParent, so the result equals the location of the last
     * segment.
     */
    private fun List<PointerSegment>.toPointerString(): String {
        val builder = StringBuilder()
        for (segment in this) {
            builder.append(segment.format(isFirst = builder.isEmpty()))
        }
        return builder.toString()
    }

    /**
     * isFirst only drops the dot for a leading identifier key. An index or non-identifier key
     * keeps its brackets, as in "[0].a".
     */
    private fun PointerSegment.format(isFirst: Boolean): String = when (this) {
        is PointerSegment.IndexSegment -> "[$index]"
        is PointerSegment.KeySegment -> when {
            key.matches(IDENTIFIER_PATTERN) && isFirst -> key
            key.matches(IDENTIFIER_PATTERN) -> ".$key"
            else -> "['${key.escapeKey()}']"
        }
    }

    private fun String.escapeKey(): String {
        // Backslashes are escaped before quotes so the added escapes are not doubled: a'b becomes
        // a\'b.
        return replace("\\", "\\\\").replace("'", "\\'")
    }
}
