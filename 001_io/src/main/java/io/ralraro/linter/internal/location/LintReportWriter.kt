/*
 * Turns a LintResult or a bare problem list into a JSON, SARIF 2.1.0 or HTML report string. format
 * is the entry point: JSON is built from a Jackson map of the unignored problems, while SARIF and
 * HTML both come from one SarifSchema210 that keeps ignored problems as suppressed results. Every
 * builder reads the same FormatOptions, whose sourceContents supply file text for RefResolver
 * line/column lookup, code snippets and per-line fingerprints; RefResolver's cache is used for
 * locations when that text is absent. Paths are written relative to options.cwd, except a path
 * equal to specPath.
 */
package io.ralraro.linter.internal.location

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.ObjectMapper
import io.github.detekt.sarif4k.Artifact
import io.github.detekt.sarif4k.ArtifactContent
import io.github.detekt.sarif4k.ArtifactLocation
import io.github.detekt.sarif4k.Invocation
import io.github.detekt.sarif4k.Level
import io.github.detekt.sarif4k.Location
import io.github.detekt.sarif4k.Message
import io.github.detekt.sarif4k.MultiformatMessageString
import io.github.detekt.sarif4k.PhysicalLocation
import io.github.detekt.sarif4k.PropertyBag
import io.github.detekt.sarif4k.Region
import io.github.detekt.sarif4k.ReportingDescriptor
import io.github.detekt.sarif4k.Result
import io.github.detekt.sarif4k.ResultKind
import io.github.detekt.sarif4k.Run
import io.github.detekt.sarif4k.RunAutomationDetails
import io.github.detekt.sarif4k.SarifSchema210
import io.github.detekt.sarif4k.SarifSerializer
import io.github.detekt.sarif4k.Status
import io.github.detekt.sarif4k.Suppression
import io.github.detekt.sarif4k.SuppressionKind
import io.github.detekt.sarif4k.Tool
import io.github.detekt.sarif4k.ToolComponent
import io.github.detekt.sarif4k.Version
import io.github.detekt.sarif4k.VersionControlDetails
import io.ralraro.enterprise.linter.VersionInfo
import io.ralraro.linter.internal.report.HtmlReportRenderer
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.model.SpecType
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.util.HexFormat
import java.util.UUID

object LintReportWriter {

    private val objectMapper = ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
    /**
     * Indents objects and arrays with the system line feed and puts a space only after the colon,
     * giving "key": value.
     */
    private val prettyPrinter = DefaultPrettyPrinter()
        .withObjectIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
        .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
        .withSeparators(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))

    /**
     * Each construction draws a fresh reportId and generatedAt, so two default instances never
     * share a run guid. sourceContents maps a source's absoluteRef to its text; those keys become
     * artifact URIs and line-hash index keys.
     */
    data class FormatOptions(
        val specPath: String? = null,
        val version: String = VersionInfo.version,
        val cwd: Path = Path.of("").toAbsolutePath().normalize(),
        val sourceContents: Map<String, String> = emptyMap(),
        val versionControlProvenance: VersionControlDetails? = null,
        val reportId: String = UUID.randomUUID().toString(),
        val generatedAt: Instant = Instant.now()
    )

    fun format(
        result: LintResult,
        format: OutputFormat,
        options: FormatOptions = FormatOptions()
    ): String {
        // Only the JSON branch uses this filtered list; totals still come from result, so ignored
        // problems are counted but not listed.
        val problems = getUnignoredProblems(result)
        return when (format) {
            OutputFormat.json -> objectMapper.writer(prettyPrinter).writeValueAsString(toJsonMap(result, problems, options))
            OutputFormat.sarif -> SarifSerializer.toJson(toSarifSchema(result, options))
            OutputFormat.html -> {
                // HTML is rendered from the SARIF schema, so it includes ignored problems as
                // suppressed results, unlike JSON.
                val schema = toSarifSchema(result, options)
                HtmlReportRenderer.renderHtml(listOf(schema), RawReportType.LINTER)
            }
        }
    }

    fun toSarifString(result: LintResult, options: FormatOptions = FormatOptions()): String =
        SarifSerializer.toJson(toSarifSchema(result, options))

    fun toSarifSchema(result: LintResult, options: FormatOptions = FormatOptions()): SarifSchema210 {
        // Sorting here puts errors before warnings and ignored problems last, so SARIF result
        // order follows rank. toSarifSchemaFromProblems below keeps the caller's order and sets no
        // maturity.
        val problems = sortProblems(result.problems)
        return buildSarifSchema(problems, result.maturity?.level?.displayName, options)
    }

    fun toSarifSchemaFromProblems(problems: List<LintProblem>, options: FormatOptions = FormatOptions()): SarifSchema210 =
        buildSarifSchema(problems, maturityName = null, options)

    private fun buildSarifSchema(problems: List<LintProblem>, maturityName: String?, options: FormatOptions): SarifSchema210 {
        // distinctBy keeps the first problem per ruleId, and its position becomes the rule index.
        // For rules [a, b, a, c] the rules are [a, b, c], and the third result gets ruleIndex 0.
        val uniqueProblemsByRuleId = problems.distinctBy { it.ruleId }
        // Hashes are computed once per source text and shared by all results, instead of rehashing
        // the file for each problem.
        val lineHashIndex = options.sourceContents.mapValues { (_, content) -> buildLineHashes(content) }

        val toolDriver = ToolComponent(
            fullName = "Acme Toolkit Linter",
            version = VersionInfo.version,
            rules = uniqueProblemsByRuleId.map { toRule(it) },
            informationURI = "https://vendor.example/",
            language = "en-US",
            name = "Acme Toolkit",
        )

        val run = Run(
            tool = Tool(driver = toolDriver),
            artifacts = options.sourceContents.map { (artifactUri, content) ->
                Artifact(
                    location = toArtifactLocation(artifactUri, options),
                    contents = ArtifactContent(text = content),
                    mimeType = "text/plain",
                    properties = PropertyBag(mapOf("specType" to SpecType.OPENAPI.value)),
                )
            },
            originalURIBaseIDS =
                mapOf("%SRCROOT%" to ArtifactLocation(uri = withTrailingSlash(options.cwd.toUri().toString()))),
            properties = maturityName?.let { PropertyBag(setOf("ralraro.maturity:$it"), emptyMap()) },
            invocations =
                listOf(
                    Invocation(
                        executionSuccessful = true,
                        endTimeUTC = options.generatedAt.toString(),
                        startTimeUTC = options.generatedAt.toString(),
                    ),
                ),
            automationDetails =
                RunAutomationDetails(
                    guid = options.reportId,
                    id = "ralraro-enterprise-linter",
                ),
            versionControlProvenance = options.versionControlProvenance?.let { listOf(it) },
            results =
                problems.map { problem ->
                    toSarifResult(
                        problem = problem,
                        options = options,
                        ruleIndex = uniqueProblemsByRuleId.indexOfFirst { it.ruleId == problem.ruleId },
                        lineHashIndex = lineHashIndex,
                    )
                },
        )

        return SarifSchema210(version = Version.The210, schema = "https://json.schemastore.org/sarif-2.1.0.json", runs = listOf(run))
    }

    fun getUnignoredProblems(result: LintResult): List<LintProblem> =
        sortProblems(result.problems).filterNot(LintProblem::ignored)

    /**
     * Ignored problems become NotApplicable results with an accepted external suppression.
     * Warnings map to Warning, and off maps to None.
     */
    private fun toSarifResult(
        problem: LintProblem,
        options: FormatOptions,
        ruleIndex: Int,
        lineHashIndex: Map<String, Map<Int, String>>,
    ): Result =
        Result(
            ruleID = problem.ruleId,
            ruleIndex = ruleIndex.toLong(),
            kind = if (problem.ignored) ResultKind.NotApplicable else ResultKind.Fail,
            level =
                when (problem.severity) {
                    LintSeverity.error -> Level.Error
                    LintSeverity.warn -> Level.Warning
                    LintSeverity.off -> Level.None
                },
            message = Message(text = problem.message),
            locations = problem.location.mapIndexed { idx, loc -> toSarifLocation(loc, options, (idx + 1).toLong()) },
            relatedLocations = problem.from?.let { listOf(toSarifLocation(it, options)) },
            suppressions =
                if (problem.ignored) {
                    listOf(Suppression(kind = SuppressionKind.External, status = Status.Accepted))
                } else {
                    null
                },
            partialFingerprints =
                mapOf(
                    "primaryLocationLineHash" to computeLineHash(problem, options, lineHashIndex),
                ),
        )

    private data class SarifRegion(val region: Region, val contextRegion: Region?)

    /**
     * A location whose pointer cannot be resolved still names its artifact but carries no region.
     */
    private fun toSarifLocation(
        location: SourceLocation,
        options: FormatOptions,
        id: Long = 1,
    ): Location {
        // RefResolver's cache is tried when this source has no text in options or when resolving
        // against that text returns null.
        val content = options.sourceContents[location.source.absoluteRef]
        val resolved =
            content?.let { RefResolver.resolve(it, location.pointer) }
                ?: RefResolver.resolveCached(location.source.absoluteRef, location.pointer)
        val sarifRegion =
            resolved?.let { toSarifRegion(it, content) }

        return Location(
            id = id,
            physicalLocation =
                PhysicalLocation(
                    artifactLocation = toArtifactLocation(location.source.absoluteRef, options),
                    contextRegion = sarifRegion?.contextRegion,
                    region = sarifRegion?.region,
                ),
        )
    }

    private fun toSarifRegion(
        lineColumn: LineColumn,
        content: String?,
    ): SarifRegion {
        // With no text, lines is empty: the region keeps line and column but gets no snippet, and
        // no context region is built.
        val lines = content?.splitLines() ?: emptyList()
        val totalLines = lines.size
        // RefResolver lines are 1-based, so this index is one lower.
        val lineIndex = lineColumn.line - 1
        val lineText = lines.getOrNull(lineIndex)
        val contextStart = (lineColumn.line - 2).coerceAtLeast(1)
        // The lower bound of line keeps contextEnd from falling below the reported line. The
        // context region is only built when lineText exists, which already bounds the line by
        // totalLines.
        val contextEnd = (lineColumn.line + 2).coerceAtMost(totalLines.coerceAtLeast(lineColumn.line))
        val region =
            Region(
                startLine = lineColumn.line.toLong(),
                startColumn = lineColumn.column.toLong(),
                snippet = lineText?.let { text -> ArtifactContent(text = text) },
                sourceLanguage = "yaml",
            )
        // subList takes 1-based inclusive contextStart..contextEnd as the 0-based half-open range
        // contextStart-1 until contextEnd.
        val contextRegion =
            lineText?.let {
                Region(
                    startLine = contextStart.toLong(),
                    endLine = contextEnd.toLong(),
                    snippet = ArtifactContent(text = lines.subList(contextStart - 1, contextEnd).joinToString("\n")),
                    sourceLanguage = "yaml",
                )
            }
        return SarifRegion(region, contextRegion)
    }

    private fun toArtifactLocation(
        path: String,
        options: FormatOptions,
    ): ArtifactLocation =
        ArtifactLocation(
            uri = toRelativeUri(path, options),
            uriBaseID = "%SRCROOT%",
        )

    private fun toRelativeUri(
        path: String,
        options: FormatOptions,
    ): String =
        when (path) {
            // specPath is returned verbatim. A null specPath never equals a path, so every path is
            // relativized in that case.
            options.specPath -> path
            else -> relativizePath(path, options.cwd)
        }

    private fun withTrailingSlash(value: String): String = if (value.endsWith("/")) value else "$value/"

    /**
     * The line hash is preferred so the fingerprint follows line content. It only applies when the
     * first location's source text is in sourceContents; the cache is not used here. Otherwise it
     * falls back to a SHA-256 of rule, path and pointer. The two forms differ in shape:
     * "hex:count" versus 64 hex digits.
     */
    private fun computeLineHash(
        problem: LintProblem,
        options: FormatOptions,
        lineHashIndex: Map<String, Map<Int, String>>,
    ): String {
        val location = problem.location.firstOrNull()
        if (location != null) {
            val content = options.sourceContents[location.source.absoluteRef]
            val resolved = content?.let { RefResolver.resolve(it, location.pointer) }
            val line = resolved?.line
            if (line != null) {
                // The line number comes from RefResolver and the index from buildLineHashes, both
                // counting from 1.
                val hash = lineHashIndex[location.source.absoluteRef]?.get(line)
                if (hash != null) return hash
            }
        }
        return computeFingerprint(problem, options)
    }

    private fun computeFingerprint(
        problem: LintProblem,
        options: FormatOptions,
    ): String {
        val location = problem.location.firstOrNull()
        // The NUL separator keeps fields from running together, so ruleId "ab" with path "c"
        // differs from "a" with "bc". A missing location contributes two empty fields.
        val raw =
            listOf(
                problem.ruleId,
                location?.source?.absoluteRef?.let { relativizePath(it, options.cwd) }.orEmpty(),
                location?.pointer.orEmpty(),
            ).joinToString("\u0000")

        // Gives 64 lowercase hex digits, independent of line numbers or message text.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(StandardCharsets.UTF_8)))
    }

    /**
     * Rule metadata comes from the first problem seen for the rule. The reference, when present,
     * serves as both the help URI and the help text. The property bag is omitted when the problem
     * has neither a type nor a maturity requirement.
     */
    private fun toRule(problem: LintProblem): ReportingDescriptor {
        val name = toRuleName(problem.ruleId)

        return ReportingDescriptor(
            id = problem.ruleId,
            name = name,
            shortDescription = MultiformatMessageString(text = "Acme lint rule: ${problem.ruleId}."),
            fullDescription = MultiformatMessageString(text = "Acme lint rule: ${problem.ruleId}."),
            helpURI = problem.reference,
            help = MultiformatMessageString(text = problem.reference ?: "Acme lint rule: ${problem.ruleId}."),
            properties =
                listOfNotNull(
                    problem.type?.let { "ralraro.type:$it" },
                    problem.requiredForMaturity?.let { "ralraro.requiredForMaturity:${it.name}" },
                ).takeIf { it.isNotEmpty() }?.let { PropertyBag(it.toSet(), emptyMap()) },
        )
    }

    /**
     * Splits on -, _, / and ., drops blank pieces and capitalizes each piece.
     * "no-unused_components" becomes "NoUnusedComponents", and "a--b" becomes "AB".
     */
    private fun toRuleName(ruleId: String): String =
        ruleId.split('-', '_', '/', '.')
            .filter(String::isNotBlank)
            .joinToString(separator = "") { segment -> segment.replaceFirstChar { first -> first.uppercaseChar() } }

    /**
     * linkedMapOf keeps the key order of the written JSON.
     */
    private fun toJsonMap(result: LintResult, problems: List<LintProblem>, options: FormatOptions): Map<String, Any?> =
        linkedMapOf(
            "version" to options.version,
            "problems" to problems.map { problemToMap(it, options) },
            "totals" to linkedMapOf(
                "errors" to result.totals.errors,
                "warnings" to result.totals.warnings,
                "ignored" to result.totals.ignored,
            ),
            "maturity" to result.maturity?.let { linkedMapOf("level" to it.level.displayName) },
            "notes" to result.notes.takeIf { it.isNotEmpty() },
        )

    /**
     * suggest is added only when non-empty, so the key is absent rather than an empty list.
     */
    private fun problemToMap(problem: LintProblem, options: FormatOptions): Map<String, Any?> =
        linkedMapOf<String, Any?>(
            "ruleId" to problem.ruleId,
            "severity" to problem.severity.name,
            "message" to problem.message,
            "type" to problem.type,
            "location" to problem.location.map { locationToMap(it, options) },
            "from" to problem.from?.let { locationToMap(it, options) },
            "reference" to problem.reference,
            "requiredForMaturity" to problem.requiredForMaturity?.displayName,
        ).also { map ->
            if (problem.suggest.isNotEmpty()) {
                map["suggest"] = problem.suggest
            }
        }

    /**
     * line and column are added only when the pointer resolves, using the same
     * source-text-then-cache lookup as toSarifLocation.
     */
    private fun locationToMap(location: SourceLocation, options: FormatOptions): Map<String, Any?> {
        val content = options.sourceContents[location.source.absoluteRef]
        val resolved =
            content?.let { RefResolver.resolve(it, location.pointer) }
                ?: RefResolver.resolveCached(location.source.absoluteRef, location.pointer)
        return linkedMapOf<String, Any?>(
            "source" to linkedMapOf("ref" to toRelativeUri(location.source.absoluteRef, options)),
            "pointer" to location.pointer,
        ).also { map ->
            if (resolved != null) {
                map["line"] = resolved.line
                map["column"] = resolved.column
            }
        }
    }

    // Errors first, then warnings, then ignored problems.
    private fun sortProblems(problems: List<LintProblem>): List<LintProblem> =
        problems.sortedWith(
            compareBy<LintProblem> { problem -> sortRank(problem) },
        )

    /**
     * An ignored problem ranks 2 whatever its severity; warn and off share rank 1. sortedWith is
     * stable, so problems of equal rank keep their input order.
     */
    private fun sortRank(problem: LintProblem): Int =
        when {
            problem.ignored -> 2
            problem.severity == LintSeverity.error -> 0
            else -> 1
        }

    // Relative paths are only normalized; on any failure the path is returned unchanged.
    private fun relativizePath(path: String, cwd: Path): String =
        runCatching {
            val nextPath = Path.of(path)
            if (!nextPath.isAbsolute) {
                nextPath.normalize().toString()
            } else {
                val relative = cwd.normalize().relativize(nextPath.normalize())
                relative.toString()
            }
        }.getOrElse { path }

    /**
     * The alternation tries \r\n before \n and \r, so a CRLF pair makes one break rather than an
     * extra empty line.
     */
    private fun String.splitLines(): List<String> = split(Regex("\\r\\n|\\n|\\r"))

    /**
     * Rolling hash per source line over a sliding window of the last 100 characters.
     * Spaces and tabs are skipped, and \r as well as \r\n count as a single \n.
     */
    private fun buildLineHashes(content: String): Map<Int, String> {
        val windowSize = 100
        val base = 37L
        // 37 raised to the window size. Long multiplication wraps on overflow, so this is the
        // power modulo 2^64. pushChar subtracts modBase times the character leaving the window.
        val modBase = (0 until windowSize).fold(1L) { acc, _ -> acc * base }
        // charQueue holds the last 100 pushed codes as a ring indexed by start. lineNumberQueue
        // marks the slot holding a line's first character with that line number, and -1 elsewhere.
        val charQueue = LongArray(windowSize)
        val lineNumberQueue = IntArray(windowSize) { -1 }
        val hashes = LinkedHashMap<Int, String>()
        // Counts how often each hash has been seen, so identical windows get distinct values such
        // as "1a2b:1" and "1a2b:2".
        val hashesCache = LinkedHashMap<String, Int>()
        var hash = 0L
        var start = 0
        var line = 0
        var reachedEol = true
        var lastWasCarriageReturn = false

        // Runs just before the slot at start is overwritten. The hash then covers exactly the 100
        // kept characters that begin at that line's first character.
        fun recordLineHash() {
            // toULong prints the signed Long as unsigned hex, so no minus sign appears.
            val hashStr = hash.toULong().toString(16)
            val count = (hashesCache[hashStr] ?: 0) + 1
            hashesCache[hashStr] = count
            hashes[lineNumberQueue[start]] = "$hashStr:$count"
            // Clearing the mark stops the line from being recorded twice while the ring wraps
            // during the final flush.
            lineNumberQueue[start] = -1
        }

        fun pushChar(code: Int) {
            val subtractPart = modBase * charQueue[start]
            charQueue[start] = code.toLong()
            // Multiplies in the new code and drops the outgoing code times base^100, all in
            // wrapping Long arithmetic.
            hash = (base * hash) + code - subtractPart
            start = (start + 1) % windowSize
        }

        fun processChar(code: Int) {
            // Spaces and tabs never enter the window, and a \n right after \r is dropped, so CRLF
            // counts once. Skipping a space or tab also clears the carriage-return flag.
            if (code == ' '.code || code == '\t'.code || (lastWasCarriageReturn && code == '\n'.code)) {
                lastWasCarriageReturn = false
                return
            }

            val chId =
                if (code == '\r'.code) {
                    lastWasCarriageReturn = true
                    '\n'.code
                } else {
                    lastWasCarriageReturn = false
                    code
                }

            // Recording happens before pushChar, while start still points at the oldest character.
            if (lineNumberQueue[start] != -1) {
                recordLineHash()
            }

            if (reachedEol) {
                reachedEol = false
                line++
                lineNumberQueue[start] = line
            }

            if (chId == '\n'.code) {
                reachedEol = true
            }

            pushChar(chId)
        }

        // After the text, one end marker and 100 zero pushes follow. They slide every still-marked
        // line start out of the window so that line is recorded too. After a trailing newline, the
        // marker opens one more line number.
        for (ch in content) {
            processChar(ch.code)
        }
        // End-of-input marker
        processChar(Char.MAX_VALUE.code)

        // Flush the lines still pending in the queue
        repeat(windowSize) {
            // A line shorter than the window is hashed together with the marker and the zero
            // padding.
            if (lineNumberQueue[start] != -1) {
                recordLineHash()
            }
            pushChar(0)
        }

        // Keys are 1-based line numbers. Lines with only spaces and tabs and no newline get no
        // entry.
        return hashes
    }
}
