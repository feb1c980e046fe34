/*
 * Holds parsed YAML or JSON source with its text, identity hash and format, and answers read-only
 * queries about nodes addressed by JSON Pointers. Each query turns a DocumentPointer into a
 * SnakeYAML node through nodeOfPointer, which rejects pointers built for another document before
 * resolving from the root, and passes any failure along unchanged. Mapping lookups chain:
 * scalarValueAt builds on mappingValue, which builds on findMappingEntry and then mappingEntries,
 * so duplicate-key conflicts can surface from any of them. Instances come from the companion's
 * read or create, which parse the text and hash it first.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.studio.internal.core.studio.document.edit.EditResult as Result
import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.yamledit.DocumentEditor
import io.ralraro.studio.internal.core.studio.yamledit.NodePathResolver
import io.ralraro.studio.internal.core.studio.document.serialization.DocumentSerializer
import io.ralraro.studio.internal.core.studio.document.serialization.YamlNodeConverter
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

/**
 * The root node is private, so nodes are reached only through the pointer-based queries below.
 */
class SourceDocument(
    val text: String,
    private val root: Node,
    val identity: DocumentIdentity,
    val presentation: DocumentPresentation,
) {
    private val resolver = NodePathResolver()
    /**
     * A fresh DocumentPointer on each read; the empty pointer names the root itself, so no
     * resolution is needed.
     */
    val rootPointer: DocumentPointer
        get() = DocumentPointer(this, JsonPointer.empty())

    /**
     * Parses, then resolves, so the result fails either on bad syntax (INVALID_SOURCE from
     * parsePointer) or when no node exists at that path.
     */
    fun pointerAt(value: String): Result<DocumentPointer> {
        return when (val parsed = parsePointer(value)) {
            is Result.Success -> checkPointer(parsed.value)
            is Result.Failure -> parsed
        }
    }

    /**
     * Wraps the pointer only after the resolver finds a node, so a pointer returned here addressed
     * an existing node when it was checked.
     */
    fun checkPointer(pointer: JsonPointer): Result<DocumentPointer> {
        return when (val node = nodeAt(pointer)) {
            is Result.Success -> Result.Success(DocumentPointer(this, pointer))
            is Result.Failure -> node
        }
    }

    /**
     * Lists each scalar-keyed entry of a mapping as a move from the mapping pointer to the child
     * pointer; for keys a and b under /x the targets are /x/a and /x/b, in document order.
     */
    fun mappingEntries(pointer: DocumentPointer): Result<List<NodeMove>> {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Success -> {
                val node = result.value
                val mapping = node as? MappingNode ?: return invalid(
                    "Mapping entries require a mapping node, found ${node::class.java.simpleName}.",
                )
                val labels = linkedSetOf<String>()
                val entries = mutableListOf<NodeMove>()
                for (tuple in mapping.value) {
                    // Entries with non-scalar keys or a null key value are skipped, not reported.
                    val key = tuple.keyNode as? ScalarNode ?: continue
                    val label = key.value ?: continue
                    // add returns false on a repeated label, so keys a, b, a fail with CONFLICT at
                    // the second a instead of yielding two entries.
                    if (!labels.add(label)) {
                        return Result.failure(
                            ErrorCode.CONFLICT,
                            "Mapping path is ambiguous at ${pointer.pointer}, found duplicate key '$label'.",
                        )
                    }
                    val childPointer = pointer.pointer.appendProperty(label)
                    entries += NodeMove(
                        label = label,
                        from = pointer,
                        to = DocumentPointer(this, childPointer),
                    )
                }
                Result.Success(entries)
            }
            is Result.Failure -> result
        }
    }

    /**
     * Returns success with null when the key is absent, so callers can tell absence apart from a
     * resolution failure.
     */
    fun findMappingEntry(pointer: DocumentPointer, key: String): Result<DocumentPointer?> {
        return when (val result = mappingEntries(pointer)) {
            is Result.Success -> {
                val matches = result.value.filter { it.label == key }
                when {
                    matches.isEmpty() -> Result.Success(null)
                    matches.size > 1 -> Result.failure(
                        ErrorCode.CONFLICT,
                        "Mapping path is ambiguous at ${pointer.pointer}/$key.",
                    )
                    else -> Result.Success(matches.single().to)
                }
            }
            is Result.Failure -> result
        }
    }

    /**
     * Turns the null absence from findMappingEntry into a NOT_FOUND failure that names the full
     * path.
     */
    fun mappingValue(pointer: DocumentPointer, key: String): Result<DocumentPointer> {
        return when (val result = findMappingEntry(pointer, key)) {
            is Result.Success -> result.value?.let { Result.Success(it) }
                ?: Result.failure(ErrorCode.NOT_FOUND, "Source node not found at ${pointer.pointer}/$key.")
            is Result.Failure -> result
        }
    }

    fun scalarValueAt(pointer: DocumentPointer, key: String): Result<String> {
        return when (val result = mappingValue(pointer, key)) {
            is Result.Success -> scalarValue(result.value)
            is Result.Failure -> result
        }
    }

    /**
     * Each item yields one range: offset is the index, start is the item pointer and end is the
     * sequence pointer, so three items under /s give offsets 0, 1, 2 with starts /s/0, /s/1, /s/2.
     */
    fun sequenceItems(pointer: DocumentPointer): Result<List<MutationRange>> {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Success -> {
                val node = result.value
                val sequence = node as? SequenceNode ?: return invalid(
                    "Sequence items require a sequence node, found ${node::class.java.simpleName}.",
                )
                Result.Success(sequence.value.indices.map { index ->
                    MutationRange(
                        offset = index,
                        start = DocumentPointer(this, pointer.pointer.appendIndex(index)),
                        end = pointer,
                    )
                })
            }
            is Result.Failure -> result
        }
    }

    fun scalarValue(pointer: DocumentPointer): Result<String> {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Failure -> result
            is Result.Success -> {
                val node = result.value
                val scalar = node as? ScalarNode ?: return invalid(
                    "Scalar value requires a scalar node, found ${node::class.java.simpleName}.",
                )
                // The scalar's text is returned whatever its tag, so a number or boolean comes
                // back in string form.
                Result.Success(scalar.value)
            }
        }
    }

    fun toJson(pointer: DocumentPointer): Result<JsonNode> {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Failure -> result
            is Result.Success -> YamlNodeConverter.convertNode(result.value)
        }
    }

    /**
     * Any resolution failure, including a pointer from another document, reads as false rather
     * than an error.
     */
    fun isMapping(pointer: DocumentPointer): Boolean {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Success -> result.value is MappingNode
            is Result.Failure -> false
        }
    }

    /** Returns the `$ref` string of a mapping node, or null when the node has none. */
    fun refTarget(pointer: DocumentPointer): Result<String?> {
        return when (val result = nodeOfPointer(pointer)) {
            is Result.Success -> {
                // A node that is not a mapping is not an error here; it simply has no reference.
                val mapping = result.value as? MappingNode ?: return Result.Success(null)
                // Keys match by exact scalar text, so only a key spelled $ref counts.
                val refs = mapping.value.filter { (it.keyNode as? ScalarNode)?.value == "\$ref" }
                when {
                    refs.size > 1 -> Result.failure(
                        ErrorCode.CONFLICT,
                        "Reference mapping contains duplicate \$ref keys.",
                    )
                    refs.isEmpty() -> Result.Success(null)
                    else -> {
                        val valueNode = refs.single().valueNode as? ScalarNode
                            ?: return invalid("The \$ref value must be a string")
                        // A scalar whose resolved tag is not str, such as int or bool, is rejected
                        // even though its text is available.
                        if (valueNode.tag == Tag.STR) {
                            Result.Success(valueNode.value)
                        } else {
                            invalid("The \$ref value must be a string, found ${valueNode.tag}")
                        }
                    }
                }
            }
            is Result.Failure -> result
        }
    }

    fun edit(): Result<DocumentEditor> {
        return DocumentEditor.create(this)
    }

    private fun nodeOfPointer(pointer: DocumentPointer): Result<Node> {
        // Identity comparison, so a pointer from another instance is rejected even when both
        // documents hold the same text.
        if (pointer.document !== this) return invalid("Node belongs to another document.")
        return nodeAt(pointer.pointer)
    }

    private fun nodeAt(pointer: JsonPointer): Result<Node> = resolver.resolve(root, pointer)

    private fun <T> invalid(message: String): Result<T> = Result.failure(ErrorCode.INVALID_SOURCE, message)

    companion object {
        fun read(path: Path): Result<SourceDocument> {
            return try {
                // The regular-file check runs first, so directories and missing paths fail with
                // NOT_FOUND before any read is attempted.
                if (!Files.isRegularFile(path)) {
                    return Result.failure(ErrorCode.NOT_FOUND, "Source file '$path' is not a regular file.")
                }
                // Text is decoded as UTF-8; I/O and security exceptions from the check or the read
                // both go through fileError.
                val text = Files.readString(path, StandardCharsets.UTF_8)
                create(path, text, detectFormat(path))
            } catch (error: IOException) {
                fileError(path, error)
            } catch (error: SecurityException) {
                fileError(path, error)
            }
        }

        fun create(
            path: Path,
            text: String,
            format: DocumentPresentation.Format,
        ): Result<SourceDocument> {
            // A parse failure is returned as is; on success the identity stores the SHA-256 hex of
            // the exact text, so any change to the text changes the hash.
            return when (val parsed = DocumentSerializer.readDocument(text)) {
                is Result.Failure -> parsed
                is Result.Success -> Result.Success(
                    SourceDocument(
                        text = text,
                        root = parsed.value,
                        identity = DocumentIdentity(path, sha256Hex(text)),
                        presentation = DocumentPresentation(format),
                    ),
                )
            }
        }

        private fun detectFormat(path: Path): DocumentPresentation.Format {
            // Only a .json suffix on the lowercased file name selects JSON: api.JSON is JSON,
            // while api.yml or a name with no extension falls back to YAML.
            return if (path.fileName.toString().lowercase().endsWith(".json")) {
                DocumentPresentation.Format.JSON
            } else {
                DocumentPresentation.Format.YAML
            }
        }

        private fun fileError(path: Path, error: Exception): Result<SourceDocument> {
            // The exception message is appended after a colon when present, and nothing is added
            // otherwise; every read error is reported as NOT_FOUND.
            val detail = error.message?.let { ": $it" }.orEmpty()
            return Result.failure(ErrorCode.NOT_FOUND, "Source file '$path' could not be read$detail.")
        }
    }
}
