/*
 * Resolves the reference string that a document reports at a position (via refTarget) into the
 * document position it points to, either one hop at a time (resolve) or by following hops until a
 * position with no reference (resolveChain). Each hop parses the string as a Windows absolute path
 * or a relative URI with a JSON Pointer fragment. It then turns that into a real file path
 * relative to the referencing document, loads the file through the injected documentLoader and
 * checks the pointer against it. In hosted mode, absolute references are refused and resolved
 * files must lie under workspaceRoot. Lookup misses come back as UNRESOLVED_REFERENCE failures.
 */
package io.ralraro.studio.internal.core.studio.reference

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.PointerUtils
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.InvalidPathException
import java.nio.file.Path

class ReferenceResolver(
    private val workspaceRoot: Path,
    private val mode: CacheLocation,
    private val documentLoader: (Path) -> EditResult<SourceDocument>
) {
    /**
     * Follows exactly one hop. If refTarget returns null, the start has no reference and the
     * result is Success(null). The target may itself hold another reference; referenceContext
     * still contains only the start.
     */
    fun resolve(start: DocumentPointer): EditResult<ResolvedReference?> {
        val reference = when (val referenceResult = start.document.refTarget(start)) {
            is EditResult.Success -> referenceResult.value ?: return EditResult.Success(null)
            is EditResult.Failure -> return referenceResult
        }

        return when (val target = followReference(start, reference)) {
            is EditResult.Success -> EditResult.Success(
                ResolvedReference(
                    useSite = start,
                    target = target.value,
                    referenceContext = listOf(start),
                )
            )
            is EditResult.Failure -> target
        }
    }

    /**
     * Follows hops until reaching a position whose refTarget is null. For example, A#/x refers to
     * B#/y, which refers to B#/z, which has no reference. That gives chain [A#/x, B#/y] and target
     * B#/z. Any failure in a hop stops the walk and is returned as is.
     */
    fun resolveChain(start: DocumentPointer): EditResult<ResolvedReference?> {
        val chain = mutableListOf<DocumentPointer>()
        // A linked set keeps insertion order, so the cycle message lists the hops in the order
        // they were visited.
        val seen = linkedSetOf<ReferenceIdentity>()
        var current = start

        while (true) {
            val reference = when (val referenceResult = current.document.refTarget(current)) {
                is EditResult.Success -> referenceResult.value ?: return buildResult(start, current, chain)
                is EditResult.Failure -> return referenceResult
            }

            val identity = ReferenceIdentity(current.document.identity.path, current.pointer)
            // A position is recorded before it is followed, so meeting the same document path and
            // pointer again means the walk has looped.
            if (!seen.add(identity)) {
                // The message ends with the repeated document's path, not its pointer.
                val cycle = seen.joinToString(prefix = "", separator = " -> ", postfix = " -> ${current.document.identity.path}")
                return EditResult.factory.failure(
                    ErrorCode.REFERENCE_CYCLE,
                    "Reference cycle detected, $cycle",
                )
            }

            // The chain collects only positions that carried a reference; the final target is
            // never added.
            chain += current
            current = when (val next = followReference(current, reference)) {
                is EditResult.Success -> next.value
                is EditResult.Failure -> return next
            }
        }
    }

    private fun buildResult(
        start: DocumentPointer,
        end: DocumentPointer,
        chain: List<DocumentPointer>
    ): EditResult<ResolvedReference?> {
        // Identity comparison (===) detects that the loop ended on its very first position,
        // meaning the start had no reference. That case yields null rather than a self-target.
        if (end === start) return EditResult.Success(null)
        return EditResult.Success(
            ResolvedReference(
                useSite = start,
                target = end,
                referenceContext = chain.toList(),
            )
        )
    }

    /**
     * Runs the hop as four steps, each of which can fail: parse the string, find the real file,
     * load it, then check the pointer inside it.
     */
    private fun followReference(from: DocumentPointer, reference: String): EditResult<DocumentPointer> {
        val parsed = when (val parseResult = parseReference(reference)) {
            is EditResult.Success -> parseResult.value
            is EditResult.Failure -> return parseResult
        }
        val path = when (val pathResult = resolveLocalFile(from, parsed)) {
            is EditResult.Success -> pathResult.value
            is EditResult.Failure -> return pathResult
        }

        return when (val loaded = documentLoader(path)) {
            is EditResult.Success -> when (val resolved = loaded.value.checkPointer(parsed.pointer)) {
                is EditResult.Success -> resolved
                is EditResult.Failure -> {
                    // A missing pointer becomes UNRESOLVED_REFERENCE so callers see one code for
                    // dangling references. Other error codes pass through unchanged.
                    if (resolved.error.code == ErrorCode.NOT_FOUND) {
                        unresolved("Referenced JSON Pointer '${parsed.pointer}' could not be resolved.")
                    } else {
                        resolved
                    }
                }
            }
            is EditResult.Failure -> {
                val error = loaded.error
                // Same mapping for a file that the loader reports as NOT_FOUND.
                if (error.code == ErrorCode.NOT_FOUND) {
                    unresolved("Referenced local file '$path' could not be loaded.")
                } else {
                    loaded
                }
            }
        }
    }

    private fun parseReference(reference: String): EditResult<ParsedReference> {
        // Windows drive-letter and UNC paths are not valid URIs, so they are handled separately.
        splitWindowsPath(reference)?.let { windowsReference ->
            if (mode == CacheLocation.hosted) {
                return unresolved("Absolute local references '$reference' are not supported in hosted mode")
            }

            // The fragment is percent-decoded before it is parsed as a pointer. A path with bad
            // escapes fails only after the fragment has been checked.
            val fragment = when (val fragmentResult = decodeFragment(windowsReference.fragment, reference)) {
                is EditResult.Success -> fragmentResult.value
                is EditResult.Failure -> return fragmentResult
            }
            val pointer = when (val pointerResult = parseFragmentPointer(fragment, reference)) {
                is EditResult.Success -> pointerResult.value
                is EditResult.Failure -> return pointerResult
            }
            val path = when (val pathResult = decodeUri(windowsReference.path, reference)) {
                is EditResult.Success -> pathResult.value
                is EditResult.Failure -> return pathResult
            }

            return EditResult.Success(ParsedReference(uri = null, pointer = pointer, absoluteLocalPath = path))
        }

        val uri = try {
            // Backslashes before the '#' become '/', so a relative reference like defs\a.json#/x
            // parses as a URI.
            URI(normalizeSeparators(reference))
        } catch (_: IllegalArgumentException) {
            return unresolved("Reference '$reference' is not a valid local URI.")
        } catch (_: URISyntaxException) {
            return unresolved("Reference '$reference' is not a valid local URI.")
        }

        if (uri.scheme != null || uri.rawAuthority != null || uri.rawQuery != null) {
            return unresolved("Only local file references are supported, found '$uri'")
        }

        // uri.path is already decoded, so a leading '/' here marks an absolute local path.
        if (mode == CacheLocation.hosted && uri.path.startsWith("/")) {
            return unresolved("Absolute local references '$uri' are not supported in hosted mode")
        }

        // uri.fragment comes back percent-decoded from URI, so it is ready for pointer parsing.
        return when (val pointer = parseFragmentPointer(uri.fragment, uri.toString())) {
            is EditResult.Success -> EditResult.Success(ParsedReference(uri = uri, pointer = pointer.value))
            is EditResult.Failure -> unresolved("Reference fragment '$uri' is not a JSON Pointer")
        }
    }

    /**
     * A null or empty fragment becomes the empty pointer, which per JSON Pointer addresses the
     * whole document. A fragment like "#defs" fails because it lacks a leading '/'.
     */
    private fun parseFragmentPointer(fragment: String?, reference: String): EditResult<JsonPointer> {
        val fragmentValue = fragment.orEmpty()
        if (fragmentValue.isNotEmpty() && !fragmentValue.startsWith('/')) {
            return unresolved("Reference fragment '$reference' is not a JSON Pointer")
        }
        return when (val pointer = PointerUtils.parse(fragmentValue)) {
            is EditResult.Success -> pointer
            is EditResult.Failure -> unresolved("Reference fragment '$reference' is not a JSON Pointer")
        }
    }

    private fun decodeFragment(fragment: String?, reference: String): EditResult<String?> {
        val fragmentValue = fragment.orEmpty()
        return try {
            // The raw fragment is wrapped in a fragment-only URI to reuse URI's percent-decoding,
            // e.g. /a%20b decodes to /a b.
            EditResult.Success(URI("#$fragmentValue").fragment)
        } catch (_: IllegalArgumentException) {
            unresolved("Reference fragment '$reference' is not a JSON Pointer")
        } catch (_: URISyntaxException) {
            unresolved("Reference fragment '$reference' is not a JSON Pointer")
        }
    }

    /**
     * Percent-decodes a Windows path, e.g. C:/My%20Docs/a.json becomes C:/My Docs/a.json. A
     * malformed escape such as %G1 throws and becomes unresolved.
     */
    private fun decodeUri(encoded: String, reference: String): EditResult<String> {
        return try {
            // Keep literal '+' characters; URLDecoder would otherwise turn them into spaces.
            EditResult.Success(URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8))
        } catch (_: IllegalArgumentException) {
            unresolved("Reference '$reference' is not a valid local URI.")
        }
    }

    /**
     * Only the part before the first '#' is changed, so backslashes inside the pointer fragment
     * are kept as written.
     */
    private fun normalizeSeparators(reference: String): String {
        val fragmentIndex = reference.indexOf('#')
        if (fragmentIndex == -1) return reference.replace('\\', '/')

        return reference.substring(0, fragmentIndex).replace('\\', '/') +
            reference.substring(fragmentIndex)
    }

    private fun resolveLocalFile(from: DocumentPointer, parsed: ParsedReference): EditResult<Path> {
        return try {
            val path = if (parsed.absoluteLocalPath != null) {
                Path.of(parsed.absoluteLocalPath)
            } else {
                val uriPath = parsed.uri?.path
                // A fragment-only reference such as #/defs/a has an empty path and points back
                // into the referencing document itself.
                if (uriPath.isNullOrEmpty()) {
                    from.document.identity.path
                } else {
                    // Relative paths resolve against the referencing document's folder. For
                    // example, ../common/d.json from /ws/api/main.json gives /ws/common/d.json.
                    from.document.identity.path.parent.resolve(requireNotNull(parsed.uri).path).normalize()
                }
            }
            // toRealPath requires the file to exist and resolves symbolic links; a missing file
            // throws IOException and ends up unresolved.
            val realPath = path.toRealPath()
            // The workspace check runs on the real path, so a link that leads outside
            // workspaceRoot is still caught.
            if (mode == CacheLocation.hosted && !realPath.startsWith(workspaceRoot)) {
                unresolved("Referenced local file '$path' is outside the workspace.")
            } else {
                EditResult.Success(realPath)
            }
        } catch (_: IOException) {
            unresolved("Referenced local file '${parsed.describe()}' could not be resolved.")
        } catch (_: SecurityException) {
            unresolved("Referenced local file '${parsed.describe()}' could not be resolved.")
        } catch (_: InvalidPathException) {
            unresolved("Referenced local file '${parsed.describe()}' could not be resolved.")
        }
    }

    /**
     * Recognises drive-letter paths (C:\ or C:/) and paths starting with two backslashes. The
     * fragment is everything after the first '#', and null when there is none.
     */
    private fun splitWindowsPath(reference: String): WindowsAbsolutePath? {
        val fragmentIndex = reference.indexOf('#')
        val path = if (fragmentIndex == -1) reference else reference.substring(0, fragmentIndex)
        if (!windowsPathRegex.matches(path) && !path.startsWith("\\\\")) return null

        return WindowsAbsolutePath(
            path = path,
            fragment = fragmentIndex.takeIf { it != -1 }?.let { reference.substring(it + 1) },
        )
    }

    /**
     * Returning EditResult<Nothing> lets every helper use this for its own result type.
     */
    private fun unresolved(message: String): EditResult<Nothing> = EditResult.factory.failure(
        ErrorCode.UNRESOLVED_REFERENCE,
        message,
    )

    /**
     * The key used for cycle detection within resolveChain.
     */
    private data class ReferenceIdentity(val document: Path, val pointer: JsonPointer)

    private data class ParsedReference(
        val uri: URI?,
        val pointer: JsonPointer,
        val absoluteLocalPath: String? = null,
    ) {
        // Text for error messages: the Windows path if present, otherwise the URI, or empty.
        fun describe(): String = absoluteLocalPath ?: uri?.toString().orEmpty()
    }

    private data class WindowsAbsolutePath(
        val path: String,
        val fragment: String?,
    )

    private companion object {
        /**
         * matches() requires the whole path to fit: one letter, a colon, a slash or backslash,
         * then anything.
         */
        val windowsPathRegex = Regex("[A-Za-z]:[\\\\/].*")
    }
}
