/*
 * Serves the studio's AsyncAPI example screens, covering listing, validation, content viewing,
 * updates, deletion, renaming, generation, import and export. Most public methods, all but import
 * and export, first confirm that the spec is AsyncAPI. Each then builds a fresh SpecWorkspace and
 * resolves ids through AsyncExample.find, branching on whether the example is inline in the spec
 * or an external file. Inline changes go through executePlan or executePlanOrThrow with an
 * InlineExampleEditor, tied to the configured cache location. External changes write, rename or
 * delete files directly. Validator outcomes are turned into issue DTOs that carry JSON paths,
 * severities and chips.
 */
package io.ralraro.studio.internal.core.studio.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.constants.read
import io.ralraro.async.example.CandidateValidationResult
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleParseIssue
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.core.BreadCrumbToJsonPathConverter
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleContentResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleItem
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleOperation
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleValidationIssue
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleValidationResult
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesListResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesUpdateResponse
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleConversion
import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionResponse
import io.ralraro.studio.internal.core.studio.dto.IssueChip
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncApiExampleConverter
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncApiPreparedExport
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncApiPreparedImport
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncExample
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncExample.ExternalExample
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncExample.InlineExample
import io.ralraro.studio.internal.core.studio.specs.asyncapi.examples.ExampleTarget.InlineExampleId
import io.ralraro.studio.internal.core.studio.specs.asyncapi.examples.ImportCandidate
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.SpecWorkspace
import io.ralraro.studio.internal.core.studio.specs.asyncapi.examples.inline.InlineExampleEditor
import io.ralraro.studio.internal.core.studio.fileops.safe.SafeFileOps
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.specs.shared.plan.execution.executePlan
import io.ralraro.studio.internal.core.studio.specs.shared.plan.execution.executePlanOrThrow
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.specRequireType
import java.io.File
import java.util.Locale

/**
 * Every public call builds a new SpecWorkspace from the files on disk, so the service keeps no
 * per-request state between calls. The source location is passed to every plan execution and
 * WorkspaceSession it creates.
 */
class AsyncExampleService(
    private val source: CacheLocation = CacheLocation.local,
) {
    /**
     * One converter serves every breadcrumb-to-JSON-path conversion made by this instance.
     */
    private val breadCrumbConverter = BreadCrumbToJsonPathConverter()

    /**
     * Returns the same items as buildListResponse, but without the operation list.
     */
    fun listItems(examplesDir: File, parentDir: File = examplesDir.parentFile): List<AsyncExampleItem> {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir, parentDir)
        return loadItems(workspace)
    }

    /**
     * Builds the items and the operations from one workspace, so both describe the same snapshot
     * of the spec.
     */
    fun buildListResponse(examplesDir: File, parentDir: File = examplesDir.parentFile): AsyncExamplesListResponse {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir, parentDir)
        return AsyncExamplesListResponse(loadItems(workspace), collectOperations(workspace))
    }

    /**
     * Returns only the de-duplicated operations and loads no example files.
     */
    fun listOperations(examplesDir: File): List<AsyncExampleOperation> {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir)
        return collectOperations(workspace)
    }

    // Example files from the test, mock and plain example directories, merged by canonical path.
    private fun collectExampleFiles(specFile: File): List<ExampleWithSources> {
        // The order here decides which source creates a map entry. A later source that reaches the
        // same file only merges its label and result into that entry.
        val sources = listOf(
            ExampleSource("test", ExecutionMode.TEST),
            ExampleSource("mock", ExecutionMode.MOCK),
            ExampleSource("examples", ExecutionMode.NONE),
        )

        // A LinkedHashMap keeps the first-seen order, so items are listed as test, then mock, then
        // plain examples. If one file is reached from both the test and the mock directory, its
        // canonical path is the same, and it ends up as a single entry with sources {test, mock}.
        val examples = LinkedHashMap<String, ExampleWithSourcesBuilder>()
        sources.forEach { exampleSource ->
            ExternalisedExample.loadExternalisedExampleFilesIncludingInvalid(specFile, exampleSource.mode).forEach { result ->
                val key = result.file.canonicalPath
                val example = examples[key]
                if (example == null) {
                    examples[key] = ExampleWithSourcesBuilder(
                        result.file,
                        result.name,
                        result.operations,
                        result.example,
                        result.parseIssues,
                        linkedSetOf(exampleSource.label)
                    )
                } else {
                    example.merge(result, exampleSource.label)
                }
            }
        }

        // Each builder is frozen into an ExampleWithSources once all three sources have been
        // scanned.
        return examples.values.map { it.build() }
    }

    /**
     * File-based items come before inline ones. Files whose example could not be parsed are
     * dropped here, although collectExampleFiles kept them together with their parse issues.
     */
    private fun loadItems(workspace: SpecWorkspace): List<AsyncExampleItem> {
        val fileExamples = collectExampleFiles(workspace.specFile)
            .filter { it.example != null }
            .map { toInlineItem(workspace, it, workspace.resolver, workspace.feature.hP()) }
        // Inline items take their operations straight from their exchange and carry the single
        // source label "inline".
        val inlineExamples = workspace.inlineFeature.hP().map { exchange ->
            val example = InlineExample.forExchange(workspace, exchange)
            AsyncExampleItem(
                example.descriptor,
                toOperations(example.exchange.gy()),
                listOf("inline")
            )
        }
        // Ids from files and from inline examples share one namespace here, because both lists go
        // through a single ensureUniqueIds call keyed on example.id.
        return (fileExamples + inlineExamples).ensureUniqueIds("AsyncAPI example") { it.example.id }
    }

    /**
     * Both branches check the VALIDATE action before any parsing. Inline examples are validated
     * against inlineFeature and external files against feature.
     */
    fun validateExample(examplesDir: File, exampleId: String): AsyncExampleValidationResult {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir)
        return when (val example = AsyncExample.find(workspace, exampleId)) {
            is InlineExample -> {
                example.descriptor.requireAction(ExampleActionDto.VALIDATE)
                val metadata = example.workspace.inlineFeature
                // The inline example is assembled into an ExternalisedExample, so both kinds go
                // through the same validator path.
                val runtimeExample = inlineExampleOf(example, metadata)

                validationResultFor(
                    exampleId,
                    runtimeExample,
                    metadata
                )
            }

            is ExternalExample -> {
                example.descriptor.requireAction(ExampleActionDto.VALIDATE)
                // The external file is re-read from disk on every validation, so unsaved edits are
                // never seen.
                val result =
                    ExternalisedExample.parseExampleFile(example.file)
                // When parsing yields no example, the parse issues are returned as ERROR issues
                // and the validator is never run.
                val parsed =
                    result.example
                        ?: return AsyncExampleValidationResult(
                            example.descriptor.id,
                            parseErrorMessage(result.parseIssues),
                            result.parseIssues.map { toParseIssue(it) }
                        )
                val metadata = example.workspace.feature
                validationResultFor(
                    exampleId,
                    parsed,
                    metadata
                )
            }
        }
    }

    /**
     * Throws ContractException when the call on the exchange returns null. Otherwise the copy
     * takes the descriptor's name, so the assembled example is named as the list shows it.
     */
    private fun inlineExampleOf(
        example: InlineExample,
        metadata: io.ralraro.async.internal.m.c
    ): ExternalisedExample {
        return example.exchange.c(metadata.hN())
            ?.copy(name = example.descriptor.name)
            ?: throw ContractException("Inline example '${example.descriptor.name}' could not be assembled")
    }

    /**
     * Validation always runs in ExecutionMode.NONE. A thrown exception of the caught type, a
     * HasValue with candidates and a HasFailure each lead to a different result shape.
     */
    private fun validationResultFor(
        exampleId: String,
        example: ExternalisedExample,
        metadata: io.ralraro.async.internal.m.c
    ): AsyncExampleValidationResult {
        val validation = try {
            ExternalisedExampleValidator.candidateValidationResultsForInteractive(
                example,
                metadata,
                ExecutionMode.NONE
            )
        } catch (exception: io.ralraro.async.internal.e.a) {
            // Raised when the example cannot be matched to any operation exchange
            val failure = exception.bj()
                ?: return AsyncExampleValidationResult(exampleId, "No matching operation exchange found for this example")
            // The message and the partial flag come from the exception's failure, so a partial
            // failure is reported the same way as the HasFailure branch reports it.
            return AsyncExampleValidationResult(
                exampleId,
                failure.reportString(),
                toValidationIssues(listOf(DiagnosticFailure(failure))),
                failure.isPartialFailure()
            )
        }

        // Any outcome other than HasValue or HasFailure is reduced to a generic message with no
        // issues.
        return when (validation) {
            is HasValue -> validationResultFromCandidates(
                validation.value,
                example,
                exampleId
            )
            is HasFailure -> {
                val issues = toValidationIssues(listOf(DiagnosticFailure(validation.failure)))
                val message = validation.failure.reportString()
                val partialFailure = validation.failure.isPartialFailure()
                AsyncExampleValidationResult(exampleId, message, issues, partialFailure)
            }
            else -> AsyncExampleValidationResult(exampleId, "Example validation failed")
        }
    }

    /**
     * Inline content is the assembled example pretty-printed by Jackson, so its layout can differ
     * from the spec source. External content is the raw file text, returned unchanged.
     */
    fun getExampleContent(examplesDir: File, exampleId: String): AsyncExampleContentResponse {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir)
        return when (val example = AsyncExample.find(workspace, exampleId)) {
            is InlineExample -> {
                example.descriptor.requireAction(ExampleActionDto.VIEW)
                val metadata = example.workspace.inlineFeature
                val content =
                    objectMapper
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(inlineExampleOf(example, metadata))
                AsyncExampleContentResponse(content)
            }
            is ExternalExample -> {
                example.descriptor.requireAction(ExampleActionDto.VIEW)
                AsyncExampleContentResponse(example.file.readText())
            }
        }
    }

    /**
     * An inline update is parsed and checked before the spec is edited. An external update
     * overwrites the file with the given content as it is.
     */
    fun updateExample(
        examplesDir: File,
        content: String,
        exampleId: String,
        baseDir: File = examplesDir.parentFile
    ): AsyncExamplesUpdateResponse {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir, baseDir)
        return when (val example = AsyncExample.find(workspace, exampleId)) {

            is InlineExample -> {
                example.descriptor.requireAction(ExampleActionDto.UPDATE)
                // The content is parsed in the context of the spec file, so it is read the way an
                // external example next to that spec would be.
                val result = ExternalisedExample.parseExample(content, example.workspace.specFile)

                // Any parse issue rejects the whole update, and the response lists every issue.
                if (result.parseIssues.isNotEmpty()) {
                    return AsyncExamplesUpdateResponse(
                        "failed",
                        parseErrorMessage(result.parseIssues),
                        false,
                        result.parseIssues.map { toParseIssue(it) }
                    )
                }

                // An empty parse-issue list is taken to mean that an example exists;
                // requireNotNull turns the opposite case into an exception.
                val parsed = requireNotNull(result.example)

                val importability = parsed.importability(true)

                // Only a non-partial importability failure blocks the update. A Result.Failure
                // whose isPartialFailure() is true falls through and the edit still runs.
                if (importability is Result.Failure && !importability.isPartialFailure()) {
                    return AsyncExamplesUpdateResponse(
                        "failed",
                        "Content contains items that can only be used in external examples.",
                        importability.isPartial,
                        importability.asAsyncValidationIssues()
                    )
                }

                // executePlan reports failure as a EditResult value instead of throwing, so an edit
                // failure becomes a "failed" response carrying the error message.
                when (val outcome =
                    executePlan(
                        example.workspace.baseDir.toPath(),
                        source,
                        { session -> InlineExampleEditor(session, example.workspace) },
                        { editor ->
                            val updated = requireNotNull(result.example)
                            // The example is replaced under its existing descriptor id, so its id
                            // stays the same after the edit.
                            editor.replaceExample(InlineExampleId(example.descriptor.id), updated)
                        }
                    )
                ) {
                    is EditResult.Success ->
                        example.toUpdateResponse()

                    is EditResult.Failure ->
                        AsyncExamplesUpdateResponse("failed", outcome.error.message)
                }
            }

            is ExternalExample -> {
                example.descriptor.requireAction(ExampleActionDto.UPDATE)
                // The content is not parsed before the write. toUpdateResponse then re-parses the
                // file and keeps the old descriptor if that parse fails.
                example.file.writeText(content)
                example.toUpdateResponse()
            }
        }
    }

    /**
     * Builds the success response from a descriptor that is refreshed after the change.
     */
    private fun AsyncExample.toUpdateResponse(): AsyncExamplesUpdateResponse {
        val refreshed =
            when (this) {
                is ExternalExample -> {
                    val parsed =
                        runCatching {
                            ExternalisedExample.parseExampleFile(file).example
                        }.getOrNull()

                    // If parsing throws or yields no example, the example from before the write is
                    // used unchanged.
                    parsed?.let { withExample(it) } ?: this
                }

                is InlineExample -> {
                    val id = descriptor.id
                    // A new SpecWorkspace is built from the same spec file and base directory, and
                    // the id is looked up again in it. The returned descriptor therefore comes
                    // from that new workspace, not from the one used before the edit.
                    val refreshedWorkspace = SpecWorkspace(workspace.specFile, workspace.baseDir)
                    AsyncExample.find(refreshedWorkspace, id)
                }
            }

        return AsyncExamplesUpdateResponse(
            "success",
            example = refreshed.descriptor
        )
    }

    /**
     * Deletes inline and external examples in one call. Inline ones are removed through a single
     * plan, and external ones by deleting their files.
     */
    fun deleteExamples(examplesDir: File, ids: List<String>) {
        ensureAsyncApiSpec(examplesDir)
        // Every requested id has to be present and non-blank
        if (ids.isEmpty() || ids.any { it.isBlank() }) {
            throw ContractException("Example IDs are missing")
        }
        val parentDir = examplesDir.parentFile
        val workspace = SpecWorkspace(examplesDir, parentDir)
        // Duplicate ids are collapsed first. Every remaining id is resolved and checked for DELETE
        // before any inline edit or file deletion starts.
        val examples =
            ids
                .distinct()
                .map { exampleId ->
                    AsyncExample.find(workspace, exampleId)
                        .also { it.descriptor.requireAction(ExampleActionDto.DELETE) }
                }

        val inlineIds =
            examples
                .filterIsInstance<InlineExample>()
                .map { InlineExampleId(it.descriptor.id) }

        val externalExamples =
            examples.filterIsInstance<ExternalExample>()

        val externalFiles = externalExamples.map { it.file }

        // All inline ids go into one plan call. External files are deleted only after that call
        // returns.
        if (inlineIds.isNotEmpty()) {
            executePlanOrThrow(
                workspace.baseDir.toPath(),
                source,
                { session -> InlineExampleEditor(session, workspace) },
                { editor -> editor.deleteExamples(inlineIds) }
            )
        }

        // Two ids that point at the same file, by canonical path, lead to a single delete call.
        externalFiles
            .distinctBy { it.canonicalPath }
            .forEach { file -> file.delete() }
    }

    /**
     * Generates a fresh example for each matching exchange, writes each one to a new JSON file and
     * returns the new items with their validation status.
     */
    fun listOperationExamples(examplesDir: File, operationName: String, baseDir: File = examplesDir.parentFile): List<AsyncExampleItem> {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir, baseDir)

        // An exchange matches when any of its operations has a non-blank fR() equal to the name,
        // or an fT() equal to it. A blank fR() can therefore match only through fT().
        val matching = workspace
            .feature
            .hP()
            .filter { exchange ->
                exchange
                    .gy()
                    .any { operation ->
                        operation.fR().takeIf { it.isNotBlank() } == operationName ||
                                operation.fT() == operationName
                    }
            }

        if (matching.isEmpty()) {
            throw ContractException("Operation '$operationName' was not found in the specification")
        }

        // If none of the configured directories exists, the default "<spec>_examples" directory is
        // created here.
        val targetDir = findExamplesDir(examplesDir).apply { mkdirs() }
        return matching.map { exchange ->
            val example = exchange.b(workspace.resolver)
            // Each file is written before the next name is chosen, so the counter in
            // resolveExampleFile moves on. For example, two matches for "Place Order" in an empty
            // directory give place-order.json and then place-order-2.json.
            val file = resolveExampleFile(targetDir, operationName)
                .apply {
                    writeText(
                        objectMapper
                            .writerWithDefaultPrettyPrinter()
                            .writeValueAsString(example)
                    )
                }
            // New files are listed under the "examples" source, and their status comes from
            // validating the generated example against the workspace.
            createItem(
                file.nameWithoutExtension,
                file,
                listOf("examples"),
                workspace,
                workspace.validate(example),
                toOperations(exchange.gy())
            )
        }
    }

    /**
     * The spec type is not checked here. A single converter and WorkspaceSession serve every
     * conversion in the call. The second lambda receives all prepared results and casts each one
     * to AsyncApiPreparedImport.
     */
    fun importExamples(
        examplesDir: File,
        conversions: List<ExampleConversion>,
        baseDir: File
    ): ExamplesConversionResponse {
        val workspace = SpecWorkspace(examplesDir, baseDir)
        val converter = AsyncApiExampleConverter()
        val session = WorkspaceSession(baseDir.toPath(), source)
        return runConversions(
            conversions,
            session,
            { conversion ->
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_IMPORTED)
                val mode = conversion.mode
                converter.prepareImport(
                    session,
                    loadImportCandidate(workspace, conversion.exampleId, conversion.mode),
                    mode
                )
            },
            { prepared ->
                converter.applyImports(workspace, session, prepared.map { it.prepared as AsyncApiPreparedImport })
            }
        )
    }

    /**
     * Mirrors importExamples. Here each conversion must name an inline example, and the prepared
     * results are cast to AsyncApiPreparedExport.
     */
    fun exportExamples(
        examplesDir: File,
        conversions: List<ExampleConversion>,
        baseDir: File
    ): ExamplesConversionResponse {
        val workspace = SpecWorkspace(examplesDir, baseDir)
        val converter = AsyncApiExampleConverter()
        val session = WorkspaceSession(baseDir.toPath(), source)
        return runConversions(
            conversions,
            session,
            { conversion ->
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_EXPORTED)
                // External examples cannot be exported. Finding one gives the same
                // ContractException as an example that lacks the EXPORT action.
                val inline = AsyncExample.find(workspace, conversion.exampleId) as? InlineExample
                    ?: throw ContractException("Example does not allow EXPORT action")
                inline.descriptor.requireConversionActions(ExampleActionDto.EXPORT, conversion.mode)
                val mode = conversion.mode
                // The export target is the first existing examples directory, or the default one,
                // given in canonical form.
                converter.prepareExport(inline, findExamplesDir(examplesDir).canonicalFile, mode)
            },
            { prepared ->
                converter.applyExports(session, prepared.map { it.prepared as AsyncApiPreparedExport })
            }
        )
    }

    fun renameExample(
        examplesDir: File,
        exampleId: String,
        newName: String,
        baseDir: File = examplesDir.parentFile
    ): ExampleDescriptorDto {
        ensureAsyncApiSpec(examplesDir)
        val workspace = SpecWorkspace(examplesDir, baseDir)
        return when (val example = AsyncExample.find(workspace, exampleId)) {
            is InlineExample -> example.renameInlineExample(newName)
            is ExternalExample -> example.renameExternalExample(newName)
        }
    }

    /**
     * The returned descriptor is derived with withName from the old one. The spec is not reloaded
     * after the rename.
     */
    private fun InlineExample.renameInlineExample(newName: String): ExampleDescriptorDto {
        descriptor.requireAction(ExampleActionDto.RENAME)

        executePlanOrThrow(
            workspace.baseDir.toPath(),
            source,
            { session -> InlineExampleEditor(session, workspace) },
            { editor -> editor.renameExample(InlineExampleId(descriptor.id), newName) }
        )

        return withName(newName).descriptor
    }

    private fun ExternalExample.renameExternalExample(newName: String): ExampleDescriptorDto {
        descriptor.requireAction(ExampleActionDto.RENAME)

        // The file is parsed before the rename, while it is still at its old path. A parse failure
        // leaves the example null instead of stopping the rename.
        val example = runCatching {
            ExternalisedExample.parseExampleFile(file).example
        }.getOrNull()

        val renamed = SafeFileOps().renameFile(file, newName)

        // The descriptor is rebuilt from the renamed file, and the file's new base name becomes
        // the display name.
        return withFile(renamed, renamed.nameWithoutExtension, example).descriptor
    }

    /**
     * Throws ContractException for any spec type other than ASYNC_API.
     */
    private fun ensureAsyncApiSpec(file: File) {
        if (specRequireType(file) != SpecType.ASYNC_API) {
            throw ContractException("Only AsyncAPI specifications are supported")
        }
    }

    /**
     * distinct() removes repeats of the same direction, topic and id triple across exchanges. Each
     * operation's id falls back to fT() when fR() is blank.
     */
    private fun collectOperations(workspace: SpecWorkspace): List<AsyncExampleOperation> {
        val operations =
            workspace
                .feature
                .hP()
                .flatMap { it.gy() }
                .map { operation ->
                    AsyncExampleOperation(
                        operation.fN().toString(),
                        operation.fT(),
                        operation.fR().takeIf(String::isNotBlank) ?: operation.fT()
                    )
                }
                .distinct()

        return operations
    }

    /**
     * Applies the same id fallback as collectOperations, but keeps duplicates and the input order.
     */
    private fun toOperations(exchanges: List<io.ralraro.async.internal.k.a.c>): List<AsyncExampleOperation> {
        return exchanges.map { operation ->
            val direction = operation.fN().toString()
            val topic = operation.fT()
            val operationId = operation.fR().takeIf { it.isNotBlank() } ?: operation.fT()

            AsyncExampleOperation(direction, topic, operationId)
        }
    }

    // Operations declared in the example file itself, used when no operation exchange matched.
    private fun operationsOf(entry: ExampleWithSources): List<AsyncExampleOperation> {
        // The example's operationId, if set, is given to every declared operation. Without one,
        // each operation uses its own topic as the id.
        return entry.operations.map { operation ->
            AsyncExampleOperation(
                operation.direction,
                operation.topic,
                entry.example?.operationId ?: operation.topic
            )
        }
    }

    /**
     * Failures are grouped by context in first-seen order. For example, two failures with context
     * "publish" and one with a null context produce "publish\nr1\n\nr2\n\nr3". A null context is
     * dropped by listOfNotNull, so that group is only its reports.
     */
    private fun List<DiagnosticFailure>.joinMessages(): String {
        return groupBy { it.context }.entries.joinToString(separator = "\n\n") { (context, failures) ->
            val message = failures.joinToString("\n\n") { it.failure.reportString() }
            listOfNotNull(context, message).joinToString("\n")
        }
    }

    private fun validationResultFromCandidates(
        candidates: List<CandidateValidationResult>,
        example: ExternalisedExample,
        exampleId: String
    ): AsyncExampleValidationResult {
        // The validator's choice of a single winning candidate decides which of the three result
        // shapes is built.
        val singleWinner = ExternalisedExampleValidator.validationResultForCandidatesOrNull(candidates, example)
        return when {
            singleWinner is HasValue -> {
                // A result that carries only the id is the valid outcome: it has no message and no
                // issues.
                AsyncExampleValidationResult(exampleId)
            }

            // The failing candidates are reported when there are several. Otherwise the winner's
            // own failure stands in, so the list of failures is never empty.
            singleWinner is HasFailure -> {
                val failures =
                    failuresFor(candidates, example)
                        .ifEmpty { listOf(DiagnosticFailure(singleWinner.failure)) }

                AsyncExampleValidationResult(
                    exampleId,
                    failures.joinMessages(),
                    toValidationIssues(failures).distinct(),
                    singleWinner.failure.isPartialFailure()
                )
            }

            else -> {
                // Neither a value nor a failure was chosen. The first candidate whose outcome
                // holds an exception supplies the report, and if there is none, a generic message
                // with no issues is returned.
                val failure = candidates.asSequence().mapNotNull { (it.outcome as? HasException<*>)?.toFailure() }.firstOrNull()

                AsyncExampleValidationResult(
                    exampleId,
                    failure?.reportString() ?: "Example validation failed",
                    failure?.let {
                        toValidationIssues(listOf(DiagnosticFailure(it)))
                    } ?: emptyList()
                )
            }
        }
    }

    // Keeps the failing candidates that produce the fewest distinct issues.
    private fun failuresFor(
        candidates: List<CandidateValidationResult>,
        example: ExternalisedExample
    ): List<DiagnosticFailure> {
        // Example: if candidate A yields three distinct issues and B and C one each, the groups
        // are {3: [A], 1: [B, C]}, so the failures of B and C are merged and de-duplicated. With
        // no failed candidates the result is empty, and the caller falls back.
        return ExternalisedExampleValidator.failedCandidatesIfMultiple(candidates)
            .map { candidate -> candidate.candidateFailures(example) }
            .groupBy { results -> toValidationIssues(results).distinct().size }
            .minByOrNull { (issueSize, _) -> issueSize }
            ?.value
            ?.flatten()
            ?.distinct()
            ?: emptyList()
    }

    /**
     * Each directional failure becomes its own diagnostic, built with the exchange's a and b
     * results for that direction.
     */
    private fun CandidateValidationResult.candidateFailures(
        example: ExternalisedExample
    ): List<DiagnosticFailure> {
        val directionalFailures =
            candidate.directionalFailures.map { directionalFailure ->
                DiagnosticFailure(
                    directionalFailure.failure,
                    candidate.operationExchange.a(example, directionalFailure.direction),
                    candidate.operationExchange.b(example, directionalFailure.direction)
                )
            }

        // With no directional failures, the candidate's overall failure is required, and its two
        // extra values are computed with a null direction.
        return directionalFailures.ifEmpty {
            listOf(
                DiagnosticFailure(
                    requireNotNull(failure),
                    candidate.operationExchange.a(example, null),
                    candidate.operationExchange.b(example, null)
                )
            )
        }
    }

    /**
     * A failure with two match details yields two issues that share the same chips. A failure with
     * no details still yields one ERROR issue with an empty path and the full report.
     */
    private fun toValidationIssues(failures: List<DiagnosticFailure>): List<AsyncExampleValidationIssue> {
        return failures.flatMap { diagnosticFailure ->
            val failure = diagnosticFailure.failure
            val chips = diagnosticFailure.chip?.let { listOf(IssueChip(it)) } ?: emptyList()

            failure.toMatchFailureDetailList().map { details ->
                toValidationIssue(details, chips)
            }.ifEmpty {
                listOf(
                    AsyncExampleValidationIssue(
                        "",
                        failure.reportString(),
                        "ERROR",
                        chips = chips
                    )
                )
            }
        }
    }

    private fun toValidationIssue(
        details: MatchFailureDetails,
        chips: List<IssueChip> = emptyList()
    ): AsyncExampleValidationIssue {
        val breadCrumb = breadCrumbsToPath(details.breadCrumbs)
        val message = detailMessage(details)
        // Partial details are downgraded to warnings, and everything else is an error.
        val severity = if (details.isPartial) "WARNING" else "ERROR"
        // Rule-violation snapshots are attached only when the details carry a violation report.
        val ruleViolation = details.ruleViolationReport?.toSnapShots() ?: emptyList()

        return AsyncExampleValidationIssue(
            breadCrumb,
            message,
            severity,
            ruleViolation,
            chips
        )
    }

    private fun breadCrumbsToPath(breadCrumbs: List<String>): String {
        // An empty breadcrumb list gives an empty path, and the converter is never called for it.
        return breadCrumbs.takeIf(List<String>::isNotEmpty)?.let(breadCrumbConverter::toJsonPath) ?: ""
    }

    // Rule violations report the last non-blank line; other failures join all distinct messages.
    private fun detailMessage(details: MatchFailureDetails): String {
        // Example: the messages ["a\nb", "c\n\n"] are read from the end as lines "", "", "c", "b",
        // "a", so the message is "c".
        return if (details.ruleViolationReport != null) {
            details.errorMessages
                .asReversed()
                .flatMap { message -> message.lineSequence().toList().asReversed() }
                .firstOrNull { it.isNotBlank() }
                ?.trim()
                .orEmpty()
        } else {
            // Repeated messages are kept once and joined with a blank line between them.
            details.errorMessages
                .distinct()
                .joinToString(System.lineSeparator().repeat(2))
                .trim()
        }
    }

    private fun parseErrorMessage(parseIssues: List<ExternalisedExampleParseIssue>): String {
        // Only the first issue's description is used. A missing or blank one falls back to the
        // generic text.
        return parseIssues.firstOrNull()?.description?.takeIf { it.isNotBlank() } ?: "Example could not be read. Check structure and field names."
    }

    private fun toParseIssue(issue: ExternalisedExampleParseIssue): AsyncExampleValidationIssue {
        // Parse issues are always reported as errors at the JSON path where they were found.
        return AsyncExampleValidationIssue(
            issue.jsonPath,
            issue.description,
            "ERROR"
        )
    }

    /**
     * The item's name always comes from the file name, even when the example declares its own
     * name.
     */
    private fun toInlineItem(
        workspace: SpecWorkspace,
        entry: ExampleWithSources,
        resolver: Resolver,
        exchanges: List<io.ralraro.async.internal.k.a.d>
    ): AsyncExampleItem {
        val example = entry.example
        val matchingExchange = example?.let { loaded -> matchExchange(loaded, resolver, exchanges) }
        val operations = matchingExchange?.let { toOperations(it.gy()) } ?: emptyList()
        val sources = entry.sources
        val file = entry.file
        val name = entry.file.nameWithoutExtension
        // When no exchange matches, the operations declared in the file are shown instead, so the
        // item still shows where it belongs.
        val itemOperations = operations.ifEmpty { operationsOf(entry) }
        // An example that matches no exchange is never validated, and its status is the fixed
        // association failure.
        val diagnostic = if (matchingExchange == null) {
            Result.Failure("The async example is not associated with an operation.")
        } else {
            workspace.validate(requireNotNull(entry.example))
        }

        return createItem(name, file, sources, workspace, diagnostic, itemOperations)
    }

    /**
     * Status and status details both come from one diagnostic. The default Success gives a clean
     * status.
     */
    private fun createItem(
        name: String,
        file: File,
        sources: List<String>,
        workspace: SpecWorkspace,
        diagnostic: Result = Result.Success(),
        operations: List<AsyncExampleOperation>
    ): AsyncExampleItem {
        val statusDetails = diagnostic.toStatusDetails()
        val example = ExternalExample.create(file, workspace, diagnostic.toStatus(), name, statusDetails)
        return AsyncExampleItem(example.descriptor, operations, sources)
    }

    /**
     * Only external examples can be imported. The file is parsed again and must match an operation
     * exchange before an ImportCandidate is built.
     */
    private fun loadImportCandidate(
        workspace: SpecWorkspace,
        exampleId: String,
        mode: ExampleConversionMode
    ): ImportCandidate {
        val external = AsyncExample.find(workspace, exampleId) as? ExternalExample
            ?: throw ContractException("Example does not allow IMPORT action")
        val example = ExternalisedExample.parseExampleFile(external.file).example
            ?: throw ContractException("The external AsyncAPI example could not be read")
        // The descriptor is refreshed from the freshly parsed content before the action check, so
        // the check reflects the file as it is now.
        val refreshed = external.withExample(example)
        refreshed.descriptor.requireConversionActions(ExampleActionDto.IMPORT, mode)
        val exchange = matchExchange(example, workspace.resolver, workspace.feature.hP())
            ?: throw ContractException("The external AsyncAPI example is not associated with an operation")
        return ImportCandidate(exchange, example, refreshed)
    }

    // A move also removes the source example, so it needs the delete action as well.
    private fun ExampleDescriptorDto.requireConversionActions(action: ExampleActionDto, mode: ExampleConversionMode) {
        requireAction(action)
        if (mode == ExampleConversionMode.MOVE) {
            requireAction(ExampleActionDto.DELETE)
        }
    }

    /**
     * Any result other than HasValue becomes null, so callers cannot tell a failed match from no
     * match.
     */
    private fun matchExchange(
        example: ExternalisedExample,
        resolver: Resolver,
        exchanges: List<io.ralraro.async.internal.k.a.d>
    ): io.ralraro.async.internal.k.a.d? {
        val match =
            ExternalisedExample.resolvedOperationExchangeForExample(
                resolver,
                ExecutionMode.NONE,
                exchanges,
                example,
                false
            )

        return if (match is HasValue) {
            match.value as io.ralraro.async.internal.k.a.d?
        } else {
            null
        }
    }

    // Picks the first free "<slug>.json" or "<slug>-<n>.json" in the directory.
    private fun resolveExampleFile(directory: File, name: String): File {
        // Example: "Order Created!" becomes the slug "order-created". A name made only of symbols,
        // such as "!!!", becomes "example".
        val slug = name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "example" }
        var counter = 1
        while (true) {
            // The first attempt has no suffix, so numbering starts at -2 and a -1 file is never
            // produced.
            val candidateName = if (counter == 1) "$slug.json" else "$slug-$counter.json"
            val candidate = File(directory, candidateName)
            if (!candidate.exists()) return candidate
            counter += 1
        }
    }

    /**
     * Picks the first existing directory in TEST, MOCK, NONE order. Otherwise it returns the
     * default "<spec>_examples" path, which may not exist yet.
     */
    private fun findExamplesDir(examplesDir: File): File {
        return collectExampleDirs(examplesDir)
            .firstOrNull { it.exists() && it.isDirectory }
                ?: defaultExamplesDir(examplesDir)
    }

    private fun collectExampleDirs(examplesDir: File): List<File> {
        val dirs = listOf(ExecutionMode.TEST, ExecutionMode.MOCK, ExecutionMode.NONE)
            .flatMap { mode -> examplesDirsFor(examplesDir, mode) }
        // Canonical paths collapse the same directory reached from several modes, and the first
        // occurrence keeps its place.
        return dirs.distinctBy { it.canonicalPath }
    }

    private fun examplesDirsFor(examplesDir: File, executionMode: ExecutionMode): List<File> {
        val configured = when (executionMode) {
            ExecutionMode.TEST -> ralraroConfig().getTestExampleDirs(examplesDir)
            ExecutionMode.MOCK -> ralraroConfig().getStubExampleDirs(examplesDir)
            else -> ralraroConfig().getExamples()
        }
        // The variable is split on commas, and entries are trimmed and dropped when blank, so "a,
        // ,b" gives the directories a and b.
        val envOverride = read("RALRARO_KAFKA_EXAMPLES_DIR")
            .split(",")
        val dirs = (envOverride + configured)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map(::File)
        // The default directory, when it exists, comes first, then the environment entries, then
        // the configured directories for the mode.
        return listOfNotNull(existingExamplesDir(examplesDir)) + dirs
    }

    private fun defaultExamplesDir(examplesDir: File): File {
        // The parent is taken from the canonical spec file, and the base name from the path as
        // given. For example, /specs/orders.yaml gives /specs/orders_examples.
        val parentDir = examplesDir.canonicalFile.parentFile
        val baseName = examplesDir.nameWithoutExtension
        return parentDir.resolve("${baseName}_examples")
    }

    private fun existingExamplesDir(examplesDir: File): File? {
        // Returns null unless the default path exists and is a directory, so examplesDirsFor
        // leaves it out otherwise.
        val dir = defaultExamplesDir(examplesDir)
        return dir.takeIf { it.exists() && it.isDirectory }
    }

    companion object {
        /**
         * One mapper, with the Kotlin module registered, serves every instance for pretty-printing
         * examples.
         */
        private val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    }

}
