/*
 * Checks whether edited, unsaved OpenAPI contents stay backward compatible with the spec file on
 * disk. The edited text is written to a temporary YAML file beside the original. Both files are
 * checked to be OpenAPI, loaded as features and compared by the checker. Failure locations that
 * name the temp file are redirected to the original's path. Issues are then merged across
 * scenarios, and the records are counted as passed, failed or WIP.
 */
package io.ralraro.studio.internal.core.studio.events.compatibility

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Issue
import io.ralraro.core.OpenApiBackwardCompatibilityCheckRecord
import io.ralraro.core.OpenApiBackwardCompatibilityChecker
import io.ralraro.core.Result
import io.ralraro.core.SourceLocation
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.IssueWithExtras
import io.ralraro.studio.internal.core.studio.dto.OpenApiBackwardCompatibilityResponse
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import java.io.File
import java.util.UUID

class BackwardCompatibilityService(
    private val fileManager: FileWatcher2
) {
    fun checkEditedSpecification(
        file: File,
        content: String,
    ): OpenApiBackwardCompatibilityResponse = withTempSpecFile(content, file) { editedFile ->
        checkBothSpecs(file, editedFile)
    }

    private fun <T> withTempSpecFile(
        content: String,
        specFile: File,
        block: (editedFile: File) -> T,
    ): T {
        // The temp file is created in the original's own directory, so the edited contents are
        // loaded from the same folder as the real spec.
        val tempFile = File
            .createTempFile(UUID.randomUUID().toString(), ".yaml", specFile.parentFile)

        return try {
            // The watcher is told about the temp file before it is written and again before
            // deletion, in the finally block, so that second call also happens when the check
            // throws.
            fileManager.recordEvent(tempFile)
            tempFile.writeText(content)
            // The canonical form is passed on; remapFailure later compares paths to it with
            // File.equals, which compares path names, not file identity.
            block(tempFile.canonicalFile)
        } finally {
            fileManager.recordEvent(tempFile)
            tempFile.delete()
        }
    }

    private fun checkBothSpecs(file: File, editedFile: File): OpenApiBackwardCompatibilityResponse {
        // The on-disk file is validated first, so a broken original is reported before the edited
        // contents are.
        requireOpenApi(file, "File contents are not a valid OpenAPI specification"); requireOpenApi(editedFile, "Edited contents are not a valid OpenAPI specification")
        return editedFile.runCompatibilityCheck(file)
    }

    private fun File.runCompatibilityCheck(file: File): OpenApiBackwardCompatibilityResponse {
        val oldFeature = OpenApiSpecification.fromFile(file.path, true).toFeature()
        val newFeature = OpenApiSpecification.fromFile(this.path, true).toFeature()
        // The edited temp file is the source and the original the target, so every failure points
        // at the file the user actually edits.
        val records = remapAllRecordSources(
            OpenApiBackwardCompatibilityChecker(oldFeature, newFeature).run(), sourceFile = this, targetFile = file
        )
        // Every record is counted, but only failing records are turned into issues.
        return buildResponse(records, collectIssues(filterFailures(records)))
    }

    private fun requireOpenApi(file: File, message: String) {
        if (file.requireSpecType() != SpecType.OPENAPI) throw ContractException(message, file.path)
    }

    /**
     * Successful records come back unchanged; for WIP records, the whole failure tree is marked
     * partial.
     */
    private fun remapRecordSources(
        record: OpenApiBackwardCompatibilityCheckRecord,
        sourceFile: File,
        targetFile: File,
    ): OpenApiBackwardCompatibilityCheckRecord =
        (record.compatResult as? Result.Failure)
            ?.let { failure -> record.copy(compatResult = remapFailure(failure, sourceFile, targetFile, record.isWip())) }
            ?: record

    private fun remapAllRecordSources(
        records: List<OpenApiBackwardCompatibilityCheckRecord>,
        sourceFile: File,
        targetFile: File,
    ): List<OpenApiBackwardCompatibilityCheckRecord> =
        records.map { record -> remapRecordSources(record, sourceFile, targetFile) }

    // Source locations that point at the source file are redirected to the target file's path.
    fun remapFailure(failure: Result.Failure, sourceFile: File, targetFile: File, isPartial: Boolean): Result.Failure {
        val targetPath = targetFile.canonicalPath
        // Example: with sourceFile /specs/abc.yaml, a location reading /specs/abc.yaml becomes the
        // target's canonical path, while a location in another referenced file keeps its own path.
        val replaceWithTargetPath = { path: String -> if (File(path) == sourceFile) targetPath else path }
        // The partial flag is only ever switched on here, never cleared, so a nested failure that
        // was already partial stays partial.
        val markRecursively = { f: Result.Failure -> f.copy(isPartial = isPartial || f.isPartial) }

        return failure
            .mapSourceLocations(replaceWithTargetPath)
            .transformRecursive(markRecursively)
    }

    private fun filterFailures(records: List<OpenApiBackwardCompatibilityCheckRecord>) =
        records.filter { it.compatResult is Result.Failure }

    private fun collectIssues(records: List<OpenApiBackwardCompatibilityCheckRecord>) =
        records.flatMap { record ->
            val failure = record.compatResult as? Result.Failure ?: return@flatMap emptyList()
            failure.toIssues().map { issue -> IssueWithScenario(issue, record.name) }
        }

    /**
     * Issues share a key only when their rule ids, breadcrumb and last source location all match,
     * so the same rule at two different locations stays as two entries.
     */
    private fun issueKey(issue: Issue) = Triple(issue.ruleViolations.map { it.id }, issue.breadCrumb, issue.sourceLocations.lastOrNull())

    private fun groupByIssueKey(issues: List<IssueWithScenario>) = issues.groupBy { issueKey(it.issue) }

    private fun toIssueSummaries(grouped: Map<Triple<List<String>, String, SourceLocation?>, List<IssueWithScenario>>) =
        grouped.values.map { group ->
            val representative = group.first().issue
            // Null names are dropped and duplicates removed, keeping the order in which names were
            // first seen.
            val scenarioNames = group.mapNotNull { it.scenarioName }.distinct()
            IssueSummary(representative, scenarioNames).toIssueWithExtras()
        }

    fun buildResponse(
        records: List<OpenApiBackwardCompatibilityCheckRecord>,
        issues: List<IssueWithScenario>,
    ): OpenApiBackwardCompatibilityResponse =
        countOutcomes(records, toIssueSummaries(groupByIssueKey(issues)))

    private fun countOutcomes(
        records: List<OpenApiBackwardCompatibilityCheckRecord>,
        issues: List<IssueWithExtras>,
    ): OpenApiBackwardCompatibilityResponse =
        records.fold(OpenApiBackwardCompatibilityResponse()) { response, record ->
            when {
                // The ignore check comes first, so an ignored scenario counts as WIP even when its
                // result failed.
                record.compatResult.scenario?.ignoreFailure == true -> response.incrementWip()
                record.compatResult.isSuccess() -> response.incrementPassed()
                else -> response.incrementFailed()
            }
        }.copy(issues = issues)

}
