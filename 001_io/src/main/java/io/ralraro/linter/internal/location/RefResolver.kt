package io.ralraro.linter.internal.location

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonStreamContext
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves JSON-pointer paths (e.g. `#/paths/~1users/get/responses/200/schema`) to a concrete
 * line/column inside the underlying YAML/JSON content.
 *
 * Strategy: build a streaming YAML parse-time index of pointer → (line, col) for every nested
 * key/value, then look up the requested pointer and fall back to its deepest indexed ancestor.
 * Files that cannot be read produce an empty index, so nothing resolves for them.
 */
object RefResolver {

    private val yamlFactory = YAMLFactory()

    /**
     * Keyed by file path. An index is built once per path and never removed here, so later edits
     * to that file are not seen.
     */
    private val cache = ConcurrentHashMap<String, Map<String, LineColumn>>()

    fun resolveCached(path: String, ref: String?): LineColumn? {
        ref ?: return null
        val index = cache.getOrPut(path) {
            // Read and parse failures are cached as an empty index too, so that path never
            // resolves again.
            runCatching {
                val p = Path.of(path)
                if (Files.exists(p)) indexFile(Files.readString(p)) else emptyMap()
            }.getOrDefault(emptyMap())
        }
        return findNearest(index, ref)
    }

    fun resolve(content: String, ref: String?): LineColumn? {
        ref ?: return null
        return findNearest(indexFile(content), ref)
    }

    private fun findNearest(index: Map<String, LineColumn>, pointer: String): LineColumn? {
        // Try the exact pointer first, then progressively strip trailing components so a ref
        // like `#/paths/~1users/get/responses/200/schema` falls back to the deepest ancestor we
        // actually have a line for.
        var candidate = normalizePointer(pointer)
        while (candidate.isNotEmpty()) {
            index[candidate]?.let { return it }
            // The parent of "#/" normalizes back to "#/", so without this stop the loop would
            // never end.
            if (candidate == "#/") break
            candidate = candidate.substringBeforeLast("/").ifEmpty { "#" }
            // Maps "#" to "#/" so the root entry is tried last, e.g. "#/paths/~1users" then
            // "#/paths" then "#/".
            if (candidate == "#") candidate = "#/"
        }
        return null
    }

    private fun indexFile(content: String): Map<String, LineColumn> {
        val result = LinkedHashMap<String, LineColumn>()

        val parser = yamlFactory.createParser(content)
        while (parser.nextToken() != null) {
            // A FIELD_NAME and the value after it share one pointer; putIfAbsent keeps the key's
            // line.
            val pointer = pointerOf(parser)
            // Jackson line and column numbers are 1-based.
            val location = LineColumn(parser.currentTokenLocation().lineNr, parser.currentTokenLocation().columnNr)
            // Prefer the first occurrence of every pointer.
            result.putIfAbsent(pointer, location)
            if (parser.currentToken() == JsonToken.FIELD_NAME) {
                result.putIfAbsent(pointer, location)
            }
        }
        return result
    }

    private fun pointerOf(parser: JsonParser): String {
        val segments = mutableListOf<String>()
        var ctx: JsonStreamContext? = parser.parsingContext
        while (ctx != null && !ctx.inRoot()) {
            when {
                ctx.inArray() -> {
                    val idx = ctx.currentIndex
                    // The index is -1 before the first element, e.g. at START_ARRAY, so an array
                    // maps to its parent's pointer.
                    if (idx >= 0) segments.add(0, idx.toString())
                }
                ctx.inObject() -> {
                    val name = ctx.currentName
                    if (name != null) segments.add(0, escapeSegment(name))
                }
            }
            ctx = ctx.parent
        }
        return "#/" + segments.joinToString("/")
    }

    private fun normalizePointer(pointer: String): String {
        // Examples: "paths/x" gives "#/paths/x", "/paths/" gives "#/paths", and "" gives "#/".
        var s = if (pointer.startsWith("#")) pointer else "#$pointer"
        if (!s.startsWith("#/")) s = s.replaceFirst("#", "#/")
        return s.removeSuffix("/").let { if (it == "#") "#/" else it }
    }

    private fun escapeSegment(segment: String): String =
        segment.replace("~", "~0").replace("/", "~1")
}
