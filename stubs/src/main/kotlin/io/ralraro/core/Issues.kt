// Stand-in for the missing shared library: io.ralraro.core.Issue, IssueSeverity, SourceLocation, Offset, RuleViolation,
// RuleViolationSnapshot, RuleViolationReport, FailureReport, BreadCrumbToJsonPathConverter (written from their callers).
package io.ralraro.core

import kotlinx.serialization.Serializable

@Serializable
enum class IssueSeverity { ERROR, WARNING }

/** A character range in a source file. */
@Serializable
data class Offset(val start: Int, val end: Int)

/** Where in a file something was found: line/column, JSON pointer and character range. */
@Serializable
data class SourceLocation(
    val filePath: String,
    val line: Int = 0,
    val column: Int = 0,
    val pointer: String? = null,
    val offset: Offset? = null,
)

/** A rule that a failure breaks (e.g. a template or compatibility rule). */
interface RuleViolation {
    val id: String
    val title: String
    val summary: String?
    val severity: IssueSeverity

    fun snapshot(documentationUrl: String): RuleViolationSnapshot =
        RuleViolationSnapshot(id = id, title = title, summary = summary, severity = severity, documentationUrl = documentationUrl)
}

/** A rule violation as reported (serializable). */
@Serializable
data class RuleViolationSnapshot(
    val id: String,
    val title: String,
    val summary: String? = null,
    val severity: IssueSeverity = IssueSeverity.ERROR,
    val documentationUrl: String = "",
)

/** The rules a failure breaks. */
data class RuleViolationReport(val ruleViolations: Set<RuleViolation> = emptySet()) {
    fun withViolation(violation: RuleViolation): RuleViolationReport = copy(ruleViolations = ruleViolations + violation)

    fun plus(other: RuleViolationReport?): RuleViolationReport = copy(ruleViolations = ruleViolations + other?.ruleViolations.orEmpty())

    fun toSnapshots(documentationUrl: String = ""): List<RuleViolationSnapshot> = ruleViolations.map { it.snapshot(documentationUrl) }

    fun isEmpty(): Boolean = ruleViolations.isEmpty()
}

/** One problem found in a specification, an example or a test, placed by its JSON path. */
@Serializable
data class Issue(
    val path: String,
    val breadCrumbs: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    val value: String,
    val severity: IssueSeverity = IssueSeverity.ERROR,
    val ruleViolations: List<RuleViolationSnapshot> = emptyList(),
    val sourceLocations: List<SourceLocation> = emptyList(),
) {
    val breadCrumb: String get() = breadCrumbs.joinToString(".").replace(".[", "[")
}

/** Turns breadcrumbs (REQUEST, BODY, key, [0] ...) into a JSON path ($.request.body.key[0]). */
class BreadCrumbToJsonPathConverter(private val config: Map<String, String> = defaultConfig) {
    fun toJsonPath(breadCrumbs: List<String>): String? {
        if (breadCrumbs.isEmpty()) return null
        val segments = breadCrumbs.flatMap { crumb -> crumb.split(".").filter { it.isNotEmpty() } }
        return segments.fold("$") { acc, segment ->
            val mapped = config[segment] ?: config[segment.uppercase()] ?: segment
            when {
                mapped.isEmpty() -> acc
                mapped.startsWith("[") -> acc + mapped
                else -> "$acc.$mapped"
            }
        }
    }

    fun toJsonPath(breadCrumb: String): String? = toJsonPath(listOf(breadCrumb))

    companion object {
        val defaultConfig: Map<String, String> = mapOf(
            "REQUEST" to "http-request",
            "RESPONSE" to "http-response",
            "BODY" to "body",
            "HEADERS" to "header",
            "HEADER" to "header",
            "QUERY-PARAMS" to "query",
            "QUERY" to "query",
            "PATH" to "path",
            "PARAMETERS" to "",
            "STATUS" to "status",
            "METHOD" to "method",
            "FORM-FIELDS" to "form-fields",
            "MULTIPART-FORMDATA" to "multipart-formdata",
        )

        /** The mapping studio uses: paths into the OpenAPI-side example (request/response). */
        val commonConfig: Map<String, String> = defaultConfig + mapOf(
            "REQUEST" to "request",
            "RESPONSE" to "response",
            "HEADERS" to "headers",
            "HEADER" to "headers",
        )
    }
}

/** The text report of a failed match: where (contract, scenario) and what went wrong, grouped by path. */
data class FailureReport(
    val contractPath: String?,
    val scenarioMessage: String?,
    val scenario: ScenarioDetailsForResult? = null,
    val errors: List<MatchFailureDetails> = emptyList(),
) {
    fun toText(): String {
        val header = listOfNotNull(
            contractPath?.takeIf { it.isNotBlank() }?.let { "In contract $it" },
            scenario?.let { "In scenario \"${it.name}\"" },
            scenario?.failureReportSubHeading(),
            scenarioMessage,
        )
        val converter = BreadCrumbToJsonPathConverter()
        val body = errors.map { details ->
            val location = converter.toJsonPath(details.breadCrumbs)?.let { ">> $it\n\n" } ?: ""
            location + details.errorMessages.joinToString("\n") { "   $it" }
        }
        return (header + body).joinToString("\n\n").trim()
    }

    override fun toString(): String = toText()
}
