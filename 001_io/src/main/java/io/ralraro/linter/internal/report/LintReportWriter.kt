/*
 * Writes lint results under the run's base directory: one combined SARIF file, one HTML page and
 * per-file reports in the configured format, and builds plain-text summaries. Each writer builds
 * FormatOptions the same way: projectName as version, outputDir as working directory, source texts
 * from readSourceFiles and git details from buildVersionControlDetails. The location-package
 * formatter then turns those options into output. Source texts are read only for SARIF or HTML
 * format, so with other formats even the combined SARIF carries none. Directories are created
 * before each write, and existing files are replaced.
 */
package io.ralraro.linter.internal.report

import io.github.detekt.sarif4k.ArtifactLocation
import io.github.detekt.sarif4k.SarifSerializer
import io.github.detekt.sarif4k.VersionControlDetails
import io.ralraro.core.git.SystemGit
import io.ralraro.linter.internal.location.LintReportWriter as LintReportFormatter
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.MaturityAssessment
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.run.LintRunContext
import java.nio.file.Files
import java.nio.file.Path

class LintReportWriter(
    private val format: OutputFormat,
    private val projectName: String,
    private val outputDir: Path
) {
    /**
     * Always emits SARIF to combined.json, whatever format is set, with the problems of every file
     * in one schema. Source maps are merged with toMap, so a path referenced from several files
     * keeps its last read.
     */
    fun writeCombinedSarif(results: List<Pair<String, LintResult>>, context: LintRunContext): Path {
        val path = context.baseDirectory.resolve("build/reports/ralraro/lint").normalize()
        Files.createDirectories(path)
        val allProblems = results.flatMap { (_, result) -> result.problems }
        val sourceFiles = results
            .flatMap { (file, result) -> readSourceFiles(file, result, context).toList() }
            .toMap()
        val schema = LintReportFormatter.toSarifSchemaFromProblems(
            problems = allProblems,
            options = LintReportFormatter.FormatOptions(
                version = projectName,
                cwd = outputDir,
                sourceContents = sourceFiles,
                versionControlProvenance = buildVersionControlDetails()
            )
        )
        val output = path.resolve("combined.json")
        Files.writeString(output, SarifSerializer.toJson(schema))
        return output
    }

    fun writeHtmlReports(results: List<Pair<String, LintResult>>, context: LintRunContext): Path {
        val path = openApiReportDir(context).resolve("html")
        Files.createDirectories(path)
        // One schema per input file is built rather than a merged one, so the page's JSON array
        // holds one entry per file.
        val reports = results.map { (file, result) ->
            LintReportFormatter.toSarifSchema(
                result = result,
                options = LintReportFormatter.FormatOptions(
                    version = projectName,
                    cwd = outputDir,
                    sourceContents = readSourceFiles(file, result, context),
                    versionControlProvenance = buildVersionControlDetails()
                )
            )
        }
        val reportFile = path.resolve("index.html")
        Files.writeString(reportFile, HtmlReportRenderer.renderHtml(reports))
        return reportFile
    }

    fun writeLintReport(result: LintResult, file: String, context: LintRunContext): Path {
        val directory = openApiReportDir(context)
        Files.createDirectories(directory)
        // Only the last matching suffix is removed. For example, "specs/pet.yaml" gives "pet", and
        // "x.yaml.json" gives "x.yaml" because .yaml is checked before .json is stripped.
        val baseName = Path.of(file).fileName.toString()
            .removeSuffix(".yaml")
            .removeSuffix(".yml")
            .removeSuffix(".json")
        val extension = format.name.lowercase()
        // With format sarif, "pet.yaml" maps to lint-report-pet.sarif. Two inputs with the same
        // file name in different directories map to the same report, and the later write replaces
        // the earlier.
        val reportFile = directory.resolve("lint-report-$baseName.$extension")
        Files.writeString(
            reportFile,
            LintReportFormatter.format(
                result = result,
                format = format,
                options = LintReportFormatter.FormatOptions(
                    version = projectName,
                    cwd = outputDir,
                    sourceContents = readSourceFiles(file, result, context),
                    versionControlProvenance = buildVersionControlDetails()
                )
            )
        )
        return reportFile
    }

    private fun openApiReportDir(context: LintRunContext): Path {
        return context.baseDirectory.resolve("build/reports/ralraro/lint/openapi").normalize()
    }

    // Source contents are only embedded for SARIF and HTML output
    private fun readSourceFiles(file: String, result: LintResult, context: LintRunContext): Map<String, String> {
        if (format != OutputFormat.sarif && format != OutputFormat.html) {
            return emptyMap()
        }
        // The linked set keeps the linted file first and drops references shared by several
        // problems or locations; each reference string becomes a map key as it stands.
        val refs = linkedSetOf(context.normalizePath(file))
        result.problems.forEach { problem ->
            problem.location.forEach { location ->
                refs.add(location.source.absoluteRef)
            }
            problem.from?.let { refs.add(it.source.absoluteRef) }
        }
        // A ref that is not a regular file, cannot be parsed as a path or cannot be read is
        // dropped. The report then lacks that text instead of the write failing.
        return refs.mapNotNull { ref ->
            runCatching {
                val path = Path.of(ref)
                if (Files.isRegularFile(path)) ref to Files.readString(path) else null
            }.getOrNull()
        }.toMap()
    }

    private fun buildVersionControlDetails(): VersionControlDetails? {
        return runCatching {
            // runCatching is inline, so return null leaves buildVersionControlDetails directly.
            // Outside a git work tree the result is null, and any git failure also becomes null,
            // so reports are still written, only without provenance.
            val git = SystemGit(outputDir.toString()).takeIf { it.workingDirectoryIsGitRepo() } ?: return null
            VersionControlDetails(
                repositoryURI = git.getRemoteUrl(),
                branch = git.currentBranch(),
                mappedTo = ArtifactLocation(uri = outputDir.toUri().toString().withTrailingSlash())
            )
        }.getOrNull()
    }

    private fun String.withTrailingSlash(): String {
        return if (endsWith('/')) this else "$this/"
    }

    fun buildSummary(target: String, result: LintResult): String {
        // Only errors decide the status, so warnings alone still give PASSED.
        val status = when {
            result.totals.errors > 0 -> "FAILED"
            else -> "PASSED"
        }
        return """
            Target: $target
            Maturity Level: ${resolveMaturityLabel(result.maturity)}
            Errors: ${result.totals.errors}, Warnings: ${result.totals.warnings}, Ignored: ${result.totals.ignored}${
                result.notes.takeIf { it.isNotEmpty() }?.joinToString(
                    prefix = "\n",
                    separator = "\n"
                ) { note -> "            Note: $note" } ?: ""
            }
            Status: $status
            """.trimIndent()
    }

    /**
     * Ignored counts appear only when there are no errors. Examples: (1, 0, 5) gives "failed with
     * 1 error and 0 warnings", and (0, 1, 2) gives "passed with 0 errors, 1 warning, and 2 ignored
     * problems".
     */
    fun validationSummary(errors: Int, warnings: Int, ignored: Int): String {
        return when {
            errors > 0 -> "Validation failed with $errors error${pluralSuffix(errors)} and $warnings warning${pluralSuffix(warnings)}."
            // The errors count is 0 in this branch, so the fixed plural "errors" reads correctly.
            warnings > 0 || ignored > 0 -> "Validation passed with $errors errors, $warnings warning${pluralSuffix(warnings)}, and $ignored ignored problem${pluralSuffix(ignored)}."
            else -> "Validation passed with 0 errors and 0 warnings."
        }
    }

    private fun resolveMaturityLabel(maturity: MaturityAssessment?): String {
        // A null assessment, level or displayName all fall back to "-".
        return maturity?.level?.displayName ?: "-"
    }

    /**
     * Zero also takes the plural, giving "0 warnings".
     */
    private fun pluralSuffix(count: Int): String = if (count == 1) "" else "s"
}
