/*
 * Parses externalised async example JSON leniently: instead of throwing, any failure becomes one
 * ExternalisedExampleParseIssue, which is logged and returned with a null example. A pre-pass
 * first reads the raw tree and checks top-level names against topLevelKeys; a near-miss stops
 * parsing there. Otherwise Jackson binds the content to ExternalisedExample and runs
 * throwIfInvalidElseReturn, and any exception is turned into a JSON pointer and a readable message
 * by issueFromException. For mismatched input, it first looks for a misspelled sibling field. All
 * reads share the one companion ObjectMapper, and every message is headed by a dotted form of its
 * path.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.core.JsonLocation
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.core.fuzzy.LevenshteinStrategy
import java.io.File

class ExternalisedExampleParser {
    /**
     * Reads the whole file as text; later the file itself is used only for its name in the log
     * message.
     */
    fun parseLenient(file: File, executionMode: ExecutionMode): LenientParseResult {
        return parseLenient(file.readText(), file, executionMode)
    }

    fun parseLenient(
        content: String,
        file: File,
        executionMode: ExecutionMode,
    ): LenientParseResult {
        // Unknown top-level names with no close match pass this check and are left to the binding
        // step below.
        topLevelFieldIssue(content)?.let { issue ->
            return ignoreWithIssue(file, executionMode, issue)
        }

        // Catches every Exception, including those from throwIfInvalidElseReturn, so the method
        // returns a result rather than throwing.
        return try {
            val example = mapper.readValue(content, ExternalisedExample::class.java)
                .throwIfInvalidElseReturn(executionMode)
            LenientParseResult(example, emptyList())
        } catch (exception: Exception) {
            resultFromException(file, content, executionMode, exception)
        }
    }

    private fun resultFromException(
        file: File,
        content: String,
        executionMode: ExecutionMode,
        exception: Exception
    ): LenientParseResult = ignoreWithIssue(file, executionMode, issueFromException(exception, content))

    /**
     * Always yields a null example with exactly this one issue.
     */
    private fun ignoreWithIssue(
        file: File,
        executionMode: ExecutionMode,
        issue: ExternalisedExampleParseIssue
    ): LenientParseResult {
        consoleLogWithTag(
            "Ignoring the invalid async example '${file.name}' due the following reason/s:$newLine${issue.description}",
            executionMode
        )
        return LenientParseResult(null, listOf(issue))
    }

    // Reports the first unknown top-level field that closely resembles a supported one.
    private fun topLevelFieldIssue(content: String): ExternalisedExampleParseIssue? {
        // Unreadable content or a non-object root returns null here, so the binding step reports
        // the real error.
        val tree = runCatching { mapper.readTree(content) }.getOrNull() ?: return null
        if (!tree.isObject) return null

        // Only the first near-miss in the object's field order is reported; names with no close
        // match are skipped.
        val (field, suggestion) = tree.fieldNames().asSequence().firstNotNullOfOrNull { fieldName ->
            val name = fieldName
            if (name in topLevelKeys) return@firstNotNullOfOrNull null
            val suggestion = findClosestMatch(name, topLevelKeys.toList()) ?: return@firstNotNullOfOrNull null
            name to suggestion
        } ?: return null

        // For example, "recieve" gives the path "/recieve" and a message headed ">> recieve".
        val path = "/$field"
        return ExternalisedExampleParseIssue(
            jsonPath = path,
            description = withPathPrefix(path, unsupportedFieldMessage(field, topLevelKeys))
        )
    }

    /**
     * Matching ignores case and picks the lowest score, and minByOrNull keeps the earliest
     * candidate on ties. An empty candidate list returns null.
     */
    private fun findClosestMatch(input: String, candidates: List<String>): String? {
        val normalizedInput = input.lowercase()
        val best = candidates
            .map { candidate -> candidate to levenshtein.score(normalizedInput, candidate.lowercase()) }
            .minByOrNull { (_, score) -> score }
            ?: return null

        // The best candidate is accepted only if its score is within the distance the strategy
        // allows for the input's length.
        val maxDistance = levenshtein.maxAllowedDistance(normalizedInput.length)
        return if (best.second <= maxDistance) best.first else null
    }

    /**
     * Re-runs the match against allowedFields only to choose between the two wordings.
     */
    private fun unsupportedFieldMessage(input: String, allowedFields: Set<String>): String {
        val suggestion = findClosestMatch(input, allowedFields.toList())
        return if (suggestion != null) {
            "This field is not supported here. Did you mean \"$suggestion\"?"
        } else {
            "This field is not supported here. Remove it or replace it with a supported field."
        }
    }

    /**
     * Mismatched input is first checked for a misspelled sibling field; the general mapping below
     * runs only if that finds nothing.
     */
    private fun issueFromException(
        exception: Exception,
        content: String
    ): ExternalisedExampleParseIssue {
        (exception as? MismatchedInputException)?.let { mismatch ->
            mismatchedInputIssue(mismatch, content)?.let { return it }
        }

        val path = exceptionPointer(exception)
        // UnrecognizedPropertyException is a subclass of MismatchedInputException, so its branch
        // must stay first or it would get the generic wrong-type text.
        val description = when (exception) {
            is UnrecognizedPropertyException -> unsupportedFieldMessage(
                exception.propertyName,
                exception.knownPropertyIds.map { it.toString() }.toSet()
            )
            is MismatchedInputException -> "This value has the wrong format or type."
            is JsonParseException -> "Example is not valid JSON. Check commas, quotes, or brackets${describeLocation(exception.location)}."
            else -> "Example could not be read. Check structure and field names."
        }

        return ExternalisedExampleParseIssue(
            jsonPath = path,
            description = withPathPrefix(path, description)
        )
    }

    // Looks for an unsupported sibling field whose name is close to the field that failed to bind.
    private fun mismatchedInputIssue(
        exception: MismatchedInputException,
        content: String
    ): ExternalisedExampleParseIssue? {
        // The last reference is the field that failed to bind; if it is an array index with no
        // field name, there is no sibling to check.
        val field = exception.path.lastOrNull()?.fieldName ?: return null
        val parentPath = referencesToPointer(exception.path.dropLast(1))
        // Only the root and the four message sections have known field sets; anywhere else falls
        // back to the general mapping.
        val allowedFields = allowedFieldsAt(parentPath) ?: return null
        // Re-reads the content. A pointer that matches nothing gives Jackson's missing node, which
        // fails the object check below.
        val parentNode = runCatching {
            val tree = mapper.readTree(content)
            tree.at(parentPath)
        }.getOrNull() ?: return null
        if (!parentNode.isObject) return null

        // For example, if binding fails at /send/topic and the send object also holds an unknown
        // "topics", the issue points at /send/topics.
        val suggestion = parentNode.fieldNames().asSequence()
            .filter { it !in allowedFields }
            .toList()
            .let { fields -> findClosestMatch(field, fields) } ?: return null

        // The root parent pointer is "", so this avoids a double slash.
        val path = if (parentPath.isBlank()) {
            "/$suggestion"
        } else {
            "$parentPath/$suggestion"
        }
        return ExternalisedExampleParseIssue(
            jsonPath = path,
            description = withPathPrefix(path, unsupportedFieldMessage(suggestion, allowedFields))
        )
    }

    /**
     * Field names become segments, array indexes become numbers, and references with neither are
     * dropped; exceptions that are not mapping exceptions give "".
     */
    private fun exceptionPointer(exception: Exception): String {
        val pointer = (exception as? JsonMappingException)?.path.orEmpty().fold(StringBuilder()) { builder, reference ->
            when {
                reference.fieldName != null -> builder.append("/${reference.fieldName}")
                reference.index >= 0 -> builder.append("/${reference.index}")
                else -> builder
            }
        }

        val resolvedPointer = pointer.toString()
        // The reference path may or may not already end with the unknown property, so the name is
        // added only if absent. For example, "/send" with "topicc" gives "/send/topicc", and an
        // empty path gives "/topicc".
        if (exception is UnrecognizedPropertyException) {
            if (resolvedPointer.endsWith("/${exception.propertyName}")) return resolvedPointer
            return resolvedPointer.trimEnd('/').ifBlank { "/" }.let { prefix ->
                if (prefix == "/") "/${exception.propertyName}" else "$prefix/${exception.propertyName}"
            }
        }

        return resolvedPointer
    }

    private fun describeLocation(location: JsonLocation?): String {
        // Line or column numbers of zero or less count as unknown; a missing column alone still
        // keeps the line.
        if (location == null || location.lineNr <= 0) return ""
        val column = location.columnNr.takeIf { it > 0 } ?: return " near line ${location.lineNr}"
        return " near line ${location.lineNr}, column $column"
    }

    /**
     * For example, "/send/topic" becomes a ">> send.topic" header, then a blank line, then the
     * message; a blank path adds no header.
     */
    private fun withPathPrefix(path: String, message: String): String {
        if (path.isBlank()) return message
        return ">> ${path.removePrefix("/").replace("/", ".")}\n\n${message}"
    }

    private fun allowedFieldsAt(path: String): Set<String>? = when (path) {
        "" -> topLevelKeys
        "/dlq", "/send", "/receive", "/retry" -> messageFieldNames
        else -> null
    }

    /**
     * Uses the same segment rules as exceptionPointer; it builds the parent pointer of the failing
     * field.
     */
    private fun referencesToPointer(references: List<JsonMappingException.Reference>): String {
        return references.fold(StringBuilder()) { builder, reference ->
            when {
                reference.fieldName != null -> builder.append("/${reference.fieldName}")
                reference.index >= 0 -> builder.append("/${reference.index}")
                else -> builder
            }
        }.toString()
    }

    companion object {
        /**
         * Serves as the allowed set at the root and also as the pool for top-level suggestions.
         */
        private val topLevelKeys = setOf(
            "name",
            "receive",
            "send",
            "retry",
            "dlq",
            "before",
            "after",
            "id",
            "operationId",
            "publish",
            "subscribe"
        )

        /**
         * Applies inside each of dlq, send, receive and retry.
         */
        private val messageFieldNames = setOf("topic", "payload", "headers", "key")

        private val levenshtein = LevenshteinStrategy()

        private val mapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    }
}
