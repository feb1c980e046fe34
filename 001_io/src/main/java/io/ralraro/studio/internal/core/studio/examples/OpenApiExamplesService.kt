/*
 * Serves the studio's OpenAPI example operations for one contract file at a time: listing,
 * generating, validating, viewing, updating, fixing, partializing, renaming, deleting, importing
 * and exporting. The per-example methods load an ExampleSource by id and check the requested
 * action with ExampleValidation.requireAction. They then branch on whether the example is an
 * external JSON file or an inline example. External examples are read, written, renamed or deleted
 * directly on disk. Inline edits go through PlanExecutor, which uses a WorkspaceSession and an
 * ExampleResolver over the shared workspace cache. The class's one mutable field caches an
 * ExampleGenerator per contract's canonical path; listing and generation reuse it, and evictCache
 * disposes it.
 */
package io.ralraro.studio.internal.core.studio.examples

import com.fasterxml.jackson.core.JsonPointer
import io.ktor.util.collections.ConcurrentMap
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.IssueSeverity
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.NamedStubSource
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.template.trace.InterpolationSource
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateNodeTrace.InterpolatedTemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateNodeTrace.WholeExpressionTemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplatePartTrace
import io.ralraro.enterprise.template.trace.TemplatePartTrace.ExpressionTemplatePartTrace
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.example.fix.ExampleFixer
import io.ralraro.openapi.internal.example.support.fix.ExampleGenerationMode
import io.ralraro.openapi.internal.example.support.fix.ExampleGenerator
import io.ralraro.openapi.example.fix.ensureJsonBody
import io.ralraro.openapi.example.fix.fillEmptyBodies
import io.ralraro.openapi.exampleresults.ExampleValidationDetails
import io.ralraro.openapi.service.OpenApiExamplePreProcessorAttributes
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleConversion
import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionResponse
import io.ralraro.studio.internal.core.studio.dto.IssueChip
import io.ralraro.studio.internal.core.studio.dto.OpenApiExampleRow
import io.ralraro.studio.internal.core.studio.dto.OpenApiExampleValidationIssue
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesContentResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesDeleteResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesListResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesPartializeResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesValidateResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiGeneratedExample
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.reference.PlanExecutor
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.fileops.safe.SafeFileOps
import io.ralraro.studio.internal.core.studio.examplerows.ExampleId
import io.ralraro.studio.internal.core.studio.examplerows.ExampleMigrator
import io.ralraro.studio.internal.core.studio.examplerows.ExampleRowBuilder
import io.ralraro.studio.internal.core.studio.examplerows.ExampleScenarioMatcher
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource.ExternalSource
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource.InlineSource
import io.ralraro.studio.internal.core.studio.examplerows.OpenApiExternalExampleConversionContext
import io.ralraro.studio.internal.core.studio.examplerows.ExternalExampleValidator
import io.ralraro.studio.internal.core.studio.examplerows.FailureReportBuilder
import io.ralraro.studio.internal.core.studio.examplerows.OpenApiPreparedExport
import io.ralraro.studio.internal.core.studio.examplerows.OpenApiPreparedImport
import io.ralraro.studio.internal.core.studio.example.mapping.ExampleResolver
import java.io.File
import java.io.FileNotFoundException

/**
 * The workspace cache location is handed to every WorkspaceSession and PlanExecutor call in this
 * class, so inline edits and conversions all share it. It defaults to CacheLocation.local.
 */
class OpenApiExamplesService(
    private val workspace: CacheLocation = CacheLocation.local
) {
    /**
     * Maps a contract file's canonical path to its ExampleGenerator. getOrCreateModule fills it,
     * and evictCache removes one key at a time and disposes the removed generator.
     */
    private val moduleCache = ConcurrentMap<String, ExampleGenerator>()

    /**
     * Builds the table of operation rows for the contract. A throwaway ExampleModule first evicts
     * the cached generator when the contract has no examples. The same module later supplies
     * candidate files to the validator lazily, through exampleFilesProvider. External sources are
     * loaded, matched to scenarios and turned into rows. The rows are regrouped and then mapped
     * one-to-one into response DTOs.
     */
    fun listExamples(contractFile: File, config: RalraroConfig, examplesDir: File): OpenApiExamplesListResponse {
        val emptyExampleModule = ExampleModule(config)
        evictIfEmpty(contractFile, emptyExampleModule)

        // This must run after evictIfEmpty so that an evicted entry is rebuilt rather than reused.
        // The generator is then passed to buildRows as the example module.
        val exampleModule = getOrCreateModule(contractFile, config, examplesDir)

        val validator = ExternalExampleValidator(
            contractFile = contractFile,
            ralraroConfig = config,
            examplesDirectory = examplesDir,
            exampleFilesProvider = { candidateFiles(emptyExampleModule, contractFile) }
        )

        // The order is fixed: matching needs the loaded sources, and row building needs the
        // matches. All three steps work against the same validator.feature.
        val externalSources = ExampleSource.factory.loadAll(validator)
        val matches = ExampleScenarioMatcher.matchAllScenarios(validator.feature, externalSources)
        val rows = ExampleRowBuilder.buildRows(validator.feature, exampleModule, matches)
        val regroupedRows = ExampleRowBuilder.regroupRows(rows)

        // Rows without a matched example get a synthetic id from the row key and the row's
        // position. For example, key K at index 3 gives "K::3", so ids stay distinct even when one
        // key covers several rows.
        val apiExamples = regroupedRows.mapIndexed { index, row ->
            val example = row.exampleMatch?.handle?.descriptor
            // errorList resolves each failure's JSON path against the row's pre-processor trace,
            // so issues can carry template chips; see toValidationIssues.
            OpenApiExampleRow(
                id = example?.id ?: "${row.uniqueKey}::$index",
                key = row.uniqueKey,
                rawPath = row.rawPath,
                path = row.path,
                method = row.method,
                responseStatusCode = row.responseStatus,
                reqContentType = row.reqContentType,
                resContentType = row.resContentType,
                pathSpan = row.pathSpan,
                methodSpan = row.methodSpan,
                reqContentTypeSpan = row.reqContentTypeSpan,
                statusSpan = row.statusSpan,
                resContentTypeSpan = row.resContentTypeSpan,
                showPath = row.showPath,
                showMethod = row.showMethod,
                showReqContentType = row.showReqContentType,
                showStatus = row.showStatus,
                showResContentType = row.showResContentType,
                example = example,
                errorMessage = row.exampleMismatchReason,
                errorList = row.failureDetails.toValidationIssues(row.preProcessAttributes),
                isPartialFailure = row.isPartialFailure,
                isValid = row.isValid,
                isDiscriminatorBased = row.isDiscriminatorBased,
                isMainRow = row.isMainRow,
                pathColSpan = row.pathColSpan,
                methodColSpan = row.methodColSpan,
                isPartial = row.isPartial,
                isBlocked = row.isBlocked
            )
        }

        return OpenApiExamplesListResponse(rows = apiExamples)
    }

    /**
     * Generates positive examples for one operation variant through the cached generator and
     * reports each resulting file. A ContractException carrying MethodNotAllowedNoDisallowedMethod
     * becomes an empty response with an explanatory message. Any other ContractException
     * propagates to the caller.
     */
    fun generateExamples(
        contractFile: File,
        request: OpenApiExamplesGenerateRequest,
        config: RalraroConfig,
        examplesDir: File
    ): OpenApiExamplesGenerateResponse {
        val exampleModule = ExampleModule(config)

        evictIfEmpty(contractFile, exampleModule)

        val validator = ExternalExampleValidator(
            contractFile = contractFile,
            ralraroConfig = config,
            examplesDirectory = examplesDir
        )
        // Fetched after evictIfEmpty, so a contract with no examples gets a freshly built
        // generator. config and examplesDir only take effect when a new generator is built.
        val exampleGen = getOrCreateModule(contractFile, config, examplesDir)

        val generated = try {
            exampleGen.generate(
                method = request.method,
                path = request.path,
                feature = validator.feature,
                file = contractFile,
                testStatus = request.responseStatusCode,
                testBulk = request.bulkMode,
                testRequestContentType = request.reqContentType,
                testResponseContentType = request.resContentType,
                isNegative = false
            )
        } catch (e: ContractException) {
            // The elvis operator rethrows the original exception whenever the failure is not the
            // method-not-allowed case.
            val methodNotAllowedMessage = methodNotAllowedMessage(e) ?: throw e
            return OpenApiExamplesGenerateResponse(
                examples = emptyList(),
                errorMessage = methodNotAllowedMessage
            )
        }

        // generated.second holds one entry per example file. Entries flagged needsValidation are
        // validated and reported as existed. The rest are taken as Success without validation and
        // reported as created, which is why created and existed are always each other's negation.
        val generatedExamples = generated.second.map { exampleAndFile ->
            val exampleFile = File(exampleAndFile.filePath)
            // When the generator returned no loaded example, the file is parsed from its path
            // instead.
            val exampleFromFile = exampleAndFile.exampleFile
                ?: ExampleFromFile(exampleFile, false)
            val validationResult = if (exampleAndFile.needsValidation) {
                validator.validateExample(exampleFromFile)
            } else {
                Result.Success()
            }
            val importIssues = ExampleValidation.toImportIssues(validationResult)
            // partial is true when validation succeeded or failed only partially. The import
            // issues are attached to the descriptor as its reasons.
            val descriptor = ExternalSource.factory.create(
                file = exampleFile,
                partial = ExampleValidation.isSuccessOrPartialFailure(validationResult),
                source = validator,
                reasons = importIssues
            ).descriptor
            OpenApiGeneratedExample(
                example = descriptor,
                created = !exampleAndFile.needsValidation,
                existed = exampleAndFile.needsValidation,
            )
        }

        return OpenApiExamplesGenerateResponse(examples = generatedExamples)
    }

    /**
     * Converts the requested external examples through ExampleConverter, which is given two
     * callbacks. convert prepares a single conversion, and buildReferences takes the list of
     * prepared results and merges them in one migrator call. One migrator, validator and session
     * are shared by both callbacks, so they work on the same workspace session.
     */
    fun importExamples(
        contractFile: File,
        config: RalraroConfig,
        conversions: List<ExampleConversion>,
        examplesDir: File
    ): ExamplesConversionResponse {
        val migrator = ExampleMigrator()
        val validator = ExternalExampleValidator(
            contractFile = contractFile,
            ralraroConfig = config,
            examplesDirectory = examplesDir
        )
        // The session wraps the examples directory together with the workspace cache. It is passed
        // as resolved and also to each callback.
        val session = WorkspaceSession(examplesDir.toPath(), workspace)
        return ExampleConverter
            .convertExamples(
                examples = conversions,
                resolved = session,
                convert = { conversion ->
                    runImportConversion(
                        validator = validator,
                        migrator = migrator,
                        session = session,
                        conversion = conversion
                    )
                },
                buildReferences = { prepared ->
                    runImport(
                        migrator = migrator,
                        validator = validator,
                        session = session,
                        preparedExamples = prepared
                    )
                },
            )
            .also { result ->
                logger.debug("OpenAPI example import result for ${contractFile.canonicalPath}: $result")
            }
    }

    /**
     * Counterpart of importExamples for inline examples. Each conversion must load as an
     * InlineSource, and the prepared exports are merged through the same session. Unlike import,
     * the result is not logged.
     */
    fun exportExamples(
        contractFile: File,
        config: RalraroConfig,
        conversions: List<ExampleConversion>,
        examplesDir: File
    ): ExamplesConversionResponse {
        val migrator = ExampleMigrator()
        val validator = ExternalExampleValidator(
            contractFile = contractFile,
            ralraroConfig = config,
            examplesDirectory = examplesDir
        )
        val session = WorkspaceSession(examplesDir.toPath(), workspace)
        return ExampleConverter.convertExamples(
            examples = conversions,
            resolved = session,
            convert = { conversion ->
                runExportConversion(
                    validator = validator,
                    migrator = migrator,
                    conversion = conversion
                )
            },
            buildReferences = { preparedExports ->
                runExport(
                    migrator = migrator,
                    session = session,
                    preparedExports = preparedExports
                )
            }
        )
    }

    /**
     * Validates one example and returns a report instead of throwing for file, contract or other
     * errors. Loading the source and the VALIDATE check sit outside the try, so an unknown id or a
     * disallowed action still throws. External files are validated against the contract feature.
     * Inline stubs are validated twice and both results are combined: once as a stub against their
     * own source's feature, and once through the validator with deviations shown and unused
     * template rules raised to errors.
     */
    fun validateExample(contractFile: File, exampleId: String, config: RalraroConfig): OpenApiExamplesValidateResponse {
        val context = ExternalExampleValidator(contractFile, config)
        val source = ExampleSource.factory.load(context, exampleId)

        ExampleValidation.requireAction(source.descriptor, ExampleActionDto.VALIDATE)
        try {
            // Inside run, the unqualified validateExample calls resolve to
            // ExampleValidationModule's own method, because this class's validateExample takes
            // different parameters.
            return ExampleValidationModule(true, config).run {
                val (result, preProcessorAttributes) = when (source) {
                    is ExternalSource -> {
                        val loadedExample = ExampleFromFile(source.file, false)
                        // The pre-processor attributes are paired with the result so failure paths
                        // can later be mapped to template chips.
                        validateExample(context.feature, loadedExample) to loadedExample.scenarioStub.preProcessorAttributes
                    }

                    is InlineSource -> {
                        val loadedExample = ExampleFromFile(source.namedStub.stub, context.contractFile)
                        val stubResult = validateExample(source.source.feature, source.namedStub.stub)
                        val exampleResult = context.validateExample(
                            sourceExample = loadedExample,
                            showDeviations = true,
                            unusedTemplateRuleSeverity = IssueSeverity.ERROR,
                        )
                        Result.fromResults(listOf(stubResult, exampleResult)) to source.namedStub.stub.preProcessorAttributes
                    }
                }
                result.toValidateResponse(source.descriptor.id, preProcessorAttributes)
            }
        } catch (e: FileNotFoundException) {
            return OpenApiExamplesValidateResponse(source.descriptor.id, e.message ?: "File not found")
        } catch (e: ContractException) {
            return OpenApiExamplesValidateResponse(source.descriptor.id, exceptionCauseMessage(e))
        } catch (e: Exception) {
            return OpenApiExamplesValidateResponse(source.descriptor.id, e.message ?: "An unexpected error occurred")
        }
    }

    /**
     * Prepares the context for importing one external example. The id must load as an
     * ExternalSource. The example must allow IMPORT, and also DELETE when the mode is MOVE. It
     * must match exactly one scenario: zero or several matches throw. That scenario also yields
     * the JSON pointers recorded as source metadata.
     */
    private fun importExample(
        validator: ExternalExampleValidator,
        exampleId: String,
        mode: ExampleConversionMode
    ): OpenApiExternalExampleConversionContext {
        // A non-external id is rejected with the same message as a disallowed action.
        val source = ExampleSource.factory.load(validator, exampleId) as? ExternalSource
            ?: throw ContractException("Example does not allow IMPORT action")
        val example = ExampleFromFile(source.file, false)
        // The action check runs on the descriptor of the source refreshed with the parsed example,
        // not on the one loaded by id.
        val importableSource = source.withExample(example)
        applyAction(importableSource.descriptor, ExampleActionDto.IMPORT, mode)
        val scenarios = ExampleScenarioMatcher.matchScenariosFromFile(validator.feature, importableSource, example)
        if (scenarios.size != 1) {
            throw ContractException("The external OpenAPI example is not associated with exactly one operation variant")
        }
        val scenario = scenarios.single()
        return OpenApiExternalExampleConversionContext(
            scenario = scenario,
            example = example,
            sourceMetadata = buildStubSource(scenario),
            handle = importableSource,
        )
    }

    /**
     * Checks the action itself and, in MOVE mode only, that DELETE is also allowed. Any other mode
     * checks only the action.
     */
    private fun applyAction(descriptor: ExampleDescriptorDto, action: ExampleActionDto, mode: ExampleConversionMode) {
        ExampleValidation.requireAction(descriptor, action)
        if (mode == ExampleConversionMode.MOVE) {
            ExampleValidation.requireAction(descriptor, ExampleActionDto.DELETE)
        }
    }

    /**
     * Derives JSON pointers to the operation, its request media type and its response media type.
     * For example, operation pointer P with request type application/json, status 200 and response
     * type application/json gives request pointer P/requestBody/content/application~1json and
     * response pointer P/responses/200/content/application~1json. Without a request content type
     * the request pointer equals P; without a response content type the response pointer ends at
     * the status.
     */
    private fun buildStubSource(scenario: Scenario): NamedStubSource {
        // A scenario without an operation source pointer throws a ContractException, which stops
        // the import here.
        val filePath = scenario.operationSourcePointer
            ?: throw ContractException("The OpenAPI operation source metadata is unavailable")
        val requestPointer = buildString {
            append(filePath)
            if (scenario.requestContentType != null) {
                append("/requestBody/content/")
                append(scenario.requestContentType!!.escapeJsonPointer())
            }
        }
        val responsePointer = buildString {
            append(filePath)
            append("/responses/")
            // Status 1000 stands for the "default" response
            append(scenario.httpResponsePattern.status.let { if (it == 1000) "default" else it })
            if (scenario.responseContentType != null) {
                append("/content/")
                append(scenario.responseContentType!!.escapeJsonPointer())
            }
        }
        return NamedStubSource(
            filePath,
            requestPointer,
            responsePointer,
        )
    }

    /**
     * Non-failure results give a bare response holding only the id. A failure is turned into a
     * text report plus structured details. The details are mapped to issues with template chips
     * using the pre-processor attributes, and the partial-failure flag is passed along.
     */
    private fun Result.toValidateResponse(exampleId: String, attributes: PreProcessorAttributes?): OpenApiExamplesValidateResponse {
        if (this !is Result.Failure) {
            return OpenApiExamplesValidateResponse(exampleId)
        }
        val pair = FailureReportBuilder.buildReport(this)
        val reportString = pair.first
        val details = pair.second
        val isPartialFailure = this.isPartialFailure()
        val failureDetails = details.toValidationIssues(attributes)
        return OpenApiExamplesValidateResponse(exampleId, reportString, failureDetails, isPartialFailure)
    }

    /**
     * Returns the editor text after the VIEW check. An external example returns the file's raw
     * text. An inline example returns its stub with empty bodies filled in, serialized to a JSON
     * string.
     */
    fun getExampleContent(contractFile: File, config: RalraroConfig, exampleId: String): OpenApiExamplesContentResponse {
        val context = ExternalExampleValidator(contractFile, config)
        val source = ExampleSource.factory.load(context, exampleId)
        ExampleValidation.requireAction(source.descriptor, ExampleActionDto.VIEW)
        val content = when (source) {
            is ExternalSource -> source.file.readText()
            is InlineSource -> source.namedStub.stub.fillEmptyBodies().toJSON().toStringLiteral()
        }

        return OpenApiExamplesContentResponse(content = content)
    }

    /**
     * Saves edited content for one example after the UPDATE check. Inline content is parsed as a
     * JSON object, validated and written back through a workspace edit. External content is
     * written to the file as given, without parsing or validation. The descriptor is then rebuilt
     * from the new file.
     */
    fun updateExample(
        contractFile: File,
        config: RalraroConfig,
        exampleId: String,
        content: String,
        examplesDir: File = contractFile.parentFile
    ): OpenApiExamplesUpdateResponse {
        val context = ExternalExampleValidator(contractFile, config, examplesDir)
        val source = ExampleSource.factory.load(context, exampleId)

        ExampleValidation.requireAction(source.descriptor, ExampleActionDto.UPDATE)
        return when (source) {
            is InlineSource -> {
                val contentJson = parsedJSONObject(content)
                val example = ExampleFromFile(contentJson, source.source.contractFile, false)
                updateStubExample(source, example)
            }
            is ExternalSource -> {
                source.file.writeText(content)
                OpenApiExamplesUpdateResponse(status = "success", example = source.getDescriptor())
            }
        }
    }

    /**
     * Validates the inline example first and rejects it only on a full failure; a partial failure
     * still proceeds. The accepted example is written back through PlanExecutor, which runs an
     * ExampleResolver over a session on the examples directory and the shared cache. The
     * EditResult decides the response: success with the refreshed descriptor, or failure with the
     * edit error's message.
     */
    private fun updateStubExample(
        source: InlineSource,
        example: ExampleFromFile
    ): OpenApiExamplesUpdateResponse {
        val validationResult = source.source.validateExample(
            sourceExample = example,
            showDeviations = true,
            unusedTemplateRuleSeverity = IssueSeverity.ERROR,
        )
        // A full failure is reported with the fixed message about items usable only in external
        // examples, together with the structured issues.
        if (validationResult is Result.Failure && !validationResult.isPartialFailure()) {
            return OpenApiExamplesUpdateResponse(
                "failed",
                "Content contains items that can only be used in external examples.",
                validationResult.isPartial,
                ExampleValidation.toOpenApiValidationIssues(validationResult),
            )
        }
        return when (
            val result = PlanExecutor.execute(
                path = source.source.examplesDirectory.toPath(),
                cache = workspace,
                createPlanner = { resolverFor(source, it) },
                buildResult = { updateStubWith(source, example, it) },
            )
        ) {
            is EditResult.Failure -> {
                OpenApiExamplesUpdateResponse(
                    status = "failed",
                    errorMessage = result.error.message
                )
            }
            is EditResult.Success -> {
                OpenApiExamplesUpdateResponse(
                    status = "success",
                    example = source.getDescriptor()
                )
            }
        }
    }

    /**
     * For external sources the file is re-parsed so the descriptor reflects its current content.
     * If parsing throws, the previously loaded descriptor is returned instead of failing the
     * request. Inline sources return their descriptor unchanged.
     */
    private fun ExampleSource.getDescriptor(): ExampleDescriptorDto {
        return when (this) {
            is InlineSource -> descriptor
            is ExternalSource -> {
                val example = runCatching { ExampleFromFile(file, false) }.getOrNull()
                when (example) {
                    null -> descriptor
                    else -> withExample(example).descriptor
                }
            }
        }
    }

    /**
     * Applies ExampleFixer to one example after the FIX check, optionally starting from editor
     * content in request.exampleContent. Each helper returns a descriptor and an error message.
     * Exceptions are turned into a null descriptor with a message. Any non-null error message
     * yields an error-only response, and the descriptor is dropped.
     */
    fun fixExample(contractFile: File, request: OpenApiExamplesFixRequest, config: RalraroConfig): OpenApiExamplesFixResponse {
        val context = ExternalExampleValidator(contractFile, config)
        val source = ExampleSource.factory.load(context, request.exampleId)
        ExampleValidation.requireAction(source.descriptor, ExampleActionDto.FIX)

        val fixer = ExampleFixer(
            ExampleValidationModule(true, config),
        )

        val (updatedDescriptor, errorMessage) = try {
            when (source) {
                is InlineSource -> fixStubExample(source, fixer, request.exampleContent)
                is ExternalSource -> fixExternalExample(source, context.feature, fixer, request.exampleContent)
            }
        } catch (e: FileNotFoundException) {
            null to (e.message ?: "File not found")
        } catch (e: ContractException) {
            null to exceptionCauseMessage(e)
        } catch (e: Exception) {
            null to (e.message ?: "An unexpected error occurred")
        }

        return when (errorMessage) {
            null -> OpenApiExamplesFixResponse(example = updatedDescriptor)
            else -> OpenApiExamplesFixResponse(errorMessage = errorMessage)
        }
    }

    /**
     * Uses the posted payload parsed as a stub when present; otherwise it uses the stored stub
     * with ensureJsonBody applied. The fixed stub is persisted through updateStubExample, so the
     * same full-failure rejection and workspace edit apply. That response's example and error
     * message are returned.
     */
    private fun fixStubExample(
        source: InlineSource,
        fixer: ExampleFixer,
        payload: String?,
    ): Pair<ExampleDescriptorDto?, String?> {
        val stub = payload
            ?.let { ScenarioStub.parse(parsedJSONObject(it), false, source.source.contractFile.path) }
            ?: source.namedStub.stub.ensureJsonBody()
        val fixed = fixer.fixInlineExample(source.source.feature, stub)
        val updateResult = updateStubExample(source, ExampleFromFile(fixed, source.source.contractFile))
        return updateResult.example to updateResult.errorMessage
    }

    /**
     * Fixes either the file as stored or, when a payload is posted, that payload parsed against
     * the same file. The descriptor comes from the source refreshed with the fixed example and is
     * null when the fixer returns no example. Any error is flattened with exceptionCauseMessage.
     */
    private fun fixExternalExample(
        source: ExternalSource,
        feature: Feature,
        fixer: ExampleFixer,
        payload: String?,
    ): Pair<ExampleDescriptorDto?, String?> {
        val fixed = when (payload) {
            null -> fixer.fixLoadedExample(feature, ExampleFromFile(source.file, false))
            else -> fixer.fixLoadedExample(feature, ExampleFromFile(parsedJSONObject(payload), source.file, false))
        }
        return fixed.example?.let { source.withExample(it) }?.descriptor to fixed.error?.let { exceptionCauseMessage(it) }
    }

    /**
     * Inline examples are refused outright, before any action check. For external files the JSON
     * is rewritten with the request and response moved under a "partial" key. A file that already
     * has a top-level "partial" key is left untouched, so repeating the call changes nothing.
     */
    fun partializeExample(
        contractFile: File,
        config: RalraroConfig,
        exampleId: String,
        examplesDir: File = contractFile.parentFile
    ): OpenApiExamplesPartializeResponse {
        val context = ExternalExampleValidator(contractFile, config, examplesDir)
        val source = ExampleSource.factory.load(context, exampleId)

        when (source) {
            is InlineSource -> throw ContractException("Example does not allow ${ExampleActionDto.PARTIALIZE} action")
            is ExternalSource -> {
                ExampleValidation.requireAction(source.descriptor, ExampleActionDto.PARTIALIZE)
                val content = jsonStringToValueMap(source.file.readText())
                if (!content.containsKey("partial")) source.file.writeText(content.wrapPartialBody().toStringLiteral())
                return OpenApiExamplesPartializeResponse("success", source.getDescriptor())
            }
        }
    }

    /**
     * Renames one example after the RENAME check. For external files the example is parsed before
     * the rename, while the old path still exists; a parse failure leaves it null. The file is
     * then renamed through SafeFileOps, and the descriptor is rebuilt for the new file.
     */
    fun renameExample(
        contractFile: File,
        config: RalraroConfig,
        exampleId: String,
        newName: String,
        examplesDir: File
    ): ExampleDescriptorDto {
        val context = ExternalExampleValidator(contractFile, config, examplesDir)
        val source = ExampleSource.factory.load(context, exampleId)
        ExampleValidation.requireAction(source.descriptor, ExampleActionDto.RENAME)
        return when (source) {
            is InlineSource -> renameStubExample(source, newName)
            is ExternalSource -> {
                val example = runCatching { ExampleFromFile(source.file, false) }.getOrNull()
                val renamedFile = SafeFileOps().renameFile(source.file, newName)
                source.withExampleFile(renamedFile, example).descriptor
            }
        }
    }

    /**
     * Runs the rename as a workspace edit through executeOrThrow. Unlike updateStubExample, the
     * edit result is not inspected here. The returned descriptor comes from
     * source.rename(newName).
     */
    private fun renameStubExample(
        source: InlineSource,
        newName: String,
    ): ExampleDescriptorDto {
        PlanExecutor
            .executeOrThrow(
                path = source.source.examplesDirectory.toPath(),
                cache = workspace,
                createPlanner = { renameResolverFor(source, it) },
                buildResult = { renameStubWith(source, newName, it) },
            )
        return source.rename(newName).descriptor
    }

    /**
     * Moves the http-request and http-response entries into a nested object stored under
     * "partial", at the position where the first of them appeared. All other keys keep their
     * relative order. For example, {"name": n, "http-request": q, "http-response": r, "delay": d}
     * becomes {"name": n, "partial": {"http-request": q, "http-response": r}, "delay": d}. If
     * neither key is present, no partial key is added.
     */
    private fun Map<String, Value>.wrapPartialBody(): JSONObjectValue {
        val keys = setOf("http-request", "http-response")
        val content = JSONObjectValue(filterKeys { keys.contains(it) }.toMap(LinkedHashMap()))
        val withPartialFlag = LinkedHashMap<String, Value>()
        for ((key, value) in this) {
            if (keys.contains(key)) {
                // putIfAbsent lets only the first of the two keys insert the nested object; the
                // second key is then simply skipped.
                withPartialFlag.putIfAbsent("partial", content)
                continue
            }
            withPartialFlag[key] = value
        }
        return JSONObjectValue(withPartialFlag)
    }

    // --- Delete ---

    fun deleteExamples(contractFile: File, config: RalraroConfig, ids: List<String>): OpenApiExamplesDeleteResponse {
        // Deletes a batch in three steps. Each distinct id is loaded and checked for DELETE.
        // Inline examples are removed together in one workspace edit. External files are deleted
        // one by one. Per-id problems land in failedExamples rather than aborting the batch; only
        // an empty list or a blank id throws. For example, ids [a, b, a] with b failing give
        // deletedExampleIds [a] and totalDeleted 1.
        if (ids.isEmpty() || ids.any { it.isBlank() }) throw ContractException("Example IDs are missing")
        val uniqueIds = ids.distinct()
        val context = ExternalExampleValidator(contractFile, config)
        // States are combined with OpenApiDeleteExamplesState's plus operator. This collects
        // inline references, external handles, failures and deleted ids across all ids.
        val deleteState = uniqueIds.fold(OpenApiDeleteExamplesState()) { state, id ->
            state + deleteExample(context, id)
        }
        // All inline references go into a single edit, so they succeed or fail together. The file
        // deletions then fold on top of this combined state.
        val withStubDeletes = deleteState + deleteStubExamples(context, deleteState.inlineReferences)
        val withFileDeletes = deleteState.externalHandles.entries.fold(withStubDeletes) { state, (id, source) ->
            state + deleteFileExample(id, source)
        }
        // Filtering uniqueIds, rather than reading the set, keeps the caller's order.
        val deletedExampleIds = uniqueIds.filter { it in withFileDeletes.deletedExampleIds }
        return OpenApiExamplesDeleteResponse(
            deletedExampleIds = deletedExampleIds,
            failedExamples = withFileDeletes.failedExamples,
            totalDeleted = deletedExampleIds.size,
        )
    }

    /**
     * Classifies one id without deleting anything. An id that fails to load or lacks DELETE
     * becomes a failure entry. An inline example becomes an ExampleId.Inline reference, and an
     * external one becomes an id-to-source handle for later file deletion.
     */
    private fun deleteExample(context: ExternalExampleValidator, id: String): OpenApiDeleteExamplesState {
        val source = try {
            ExampleSource.factory.load(context, id)
        } catch (_: ContractException) {
            return OpenApiDeleteExamplesState(failedExamples = mapOf(id to "Example is not available for this specification"))
        }
        return try {
            ExampleValidation.requireAction(source.descriptor, ExampleActionDto.DELETE)
            when (source) {
                is InlineSource -> OpenApiDeleteExamplesState(inlineReferences = listOf(ExampleId.Inline(source.descriptor.id)))
                is ExternalSource -> OpenApiDeleteExamplesState(externalHandles = mapOf(id to source))
            }
        } catch (error: ContractException) {
            val failureState = OpenApiDeleteExamplesState(
                failedExamples = mapOf(id to (error.message ?: "Example does not allow DELETE action"))
            )
            failureState
        }
    }

    /**
     * With no inline references the edit is skipped. Otherwise one PlanExecutor edit handles all
     * of them. Success marks every id deleted; failure records the same edit error message against
     * every id.
     */
    private fun deleteStubExamples(
        context: ExternalExampleValidator,
        inlineReferences: List<ExampleId.Inline>,
    ): OpenApiDeleteExamplesState {
        if (inlineReferences.isEmpty()) return OpenApiDeleteExamplesState()
        val deletedExampleIds = inlineReferences.map { it.id }
        return when (
            val result = PlanExecutor.execute(
                path = context.examplesDirectory.toPath(),
                cache = workspace,
                createPlanner = { validatorResolverFor(context, it) },
                buildResult = { deleteInlineExamplesWith(inlineReferences, it) },
            )
        ) {
            is EditResult.Success -> OpenApiDeleteExamplesState(deletedExampleIds = deletedExampleIds.toSet())
            is EditResult.Failure -> {
                OpenApiDeleteExamplesState(
                    failedExamples = deletedExampleIds.associateWith { result.error.message }
                )
            }
        }
    }

    /**
     * Refuses missing files and files whose extension is not json, then deletes. A false return
     * from File.delete and any thrown exception both become failure entries for the id.
     */
    private fun deleteFileExample(id: String, source: ExternalSource): OpenApiDeleteExamplesState {
        val file = source.file
        return try {
            when {
                !file.exists() -> OpenApiDeleteExamplesState(failedExamples = mapOf(id to "File not found"))
                file.extension != "json" -> {
                    OpenApiDeleteExamplesState(failedExamples = mapOf(id to "Not a valid JSON example file"))
                }
                file.delete() -> OpenApiDeleteExamplesState(deletedExampleIds = setOf(id))
                else -> OpenApiDeleteExamplesState(failedExamples = mapOf(id to "Failed to delete file"))
            }
        } catch (error: Exception) {
            OpenApiDeleteExamplesState(failedExamples = mapOf(id to exceptionCauseMessage(error)))
        }
    }

    /**
     * Canonicalizes the path so it matches keys written by getOrCreateModule, and disposes the
     * removed generator. An unknown path does nothing.
     */
    fun evictCache(path: String) {
        val canonicalPath = File(path).canonicalPath
        moduleCache.remove(canonicalPath)?.dispose()
    }

    /**
     * Returns the generator cached for the contract's canonical path, or builds one in SERVER mode
     * with curl allowed. config and examplesDir are used only when building, so a later call with
     * different values gets the existing generator until evictCache removes it.
     */
    private fun getOrCreateModule(contractFile: File, config: RalraroConfig, examplesDir: File): ExampleGenerator {
        val cacheKey = contractFile.canonicalPath
        return moduleCache.getOrPut(cacheKey) {
            ExampleGenerator(
                exampleModule = ExampleModule(config),
                exampleGenerationMode = ExampleGenerationMode.SERVER,
                canUseCurl = true,
                examplesDirectory = examplesDir,
            )
        }
    }

    /**
     * When the module finds no examples for the contract, the cached generator is dropped so the
     * next getOrCreateModule builds a fresh one. Both callers pass a new ExampleModule here, not
     * the cached generator.
     */
    private fun evictIfEmpty(contractFile: File, exampleModule: ExampleModule) {
        if (exampleModule.getExamplesFor(contractFile, false).isEmpty()) {
            evictCache(contractFile.canonicalPath)
        }
    }

    /**
     * Turns match failures into UI issues. The trace index is derived from the pre-processor
     * attributes when they are present. Each issue's jsonPath is compiled as a JSON pointer; an
     * invalid pointer or a missing trace yields no chips rather than an error. Severity is sent as
     * the enum name.
     */
    fun List<MatchFailureDetails>.toValidationIssues(
        attributes: PreProcessorAttributes?,
    ): List<OpenApiExampleValidationIssue> {
        val traceIndex = attributes?.let { OpenApiExamplePreProcessorAttributes.getTraceIndex(it) }
        return ExampleValidationDetails(this).buildResults().map { error ->
            val pointer = runCatching { JsonPointer.compile(error.jsonPath) }.getOrNull()
            val node = pointer?.let { traceIndex?.nodeAt(it) }
            OpenApiExampleValidationIssue(
                jsonPath = error.jsonPath,
                description = error.description,
                severity = error.severity.name,
                chips = node?.toNodeChips() ?: emptyList(),
            )
        }
    }

    /**
     * A node produced by one whole expression gives exactly one chip. An interpolated node gives
     * one chip per expression part, and mapNotNull drops the other parts.
     */
    fun TemplateNodeTrace<Value>.toNodeChips(): List<IssueChip> {
        return when (this) {
            is WholeExpressionTemplateNodeTrace -> listOf(expression.selection.toTemplateChip())
            is InterpolatedTemplateNodeTrace -> parts.mapNotNull { it.toIssueChip() }
        }
    }

    /**
     * Returns null for any part that is not an expression part, so such parts yield no chip.
     */
    private fun TemplatePartTrace<Value>.toIssueChip(): IssueChip? {
        return (this as? ExpressionTemplatePartTrace<*>)?.expression?.selection?.toTemplateChip()
    }

    /**
     * A Source lookup shows its lookup name, source id and raw value. Default marks that the
     * fallback was used and shows only that value.
     */
    private fun InterpolationSource.toTemplateChip(): IssueChip {
        return when (this) {
            is InterpolationSource.Source -> {
                IssueChip(
                    label = "template lookup: $lookupName",
                    details = listOf("source: $sourceId", "value: $raw"),
                )
            }

            is InterpolationSource.Default -> {
                IssueChip(
                    label = "template fallback used",
                    details = listOf("value: $raw"),
                )
            }
        }
    }

    /**
     * Returns the fixed 405 message only when the failure carries
     * MethodNotAllowedNoDisallowedMethod. Otherwise it returns null, which makes generateExamples
     * rethrow.
     */
    private fun methodNotAllowedMessage(error: ContractException): String? {
        val message =
            "Could not generate a 405 example because all known HTTP methods are already declared for this path."
        return message.takeIf { error.failure().hasReason(FailureReason.MethodNotAllowedNoDisallowedMethod) }
    }

    /**
     * Supplies the files the validator considers; listExamples calls it lazily through the
     * exampleFilesProvider lambda.
     */
    private fun candidateFiles(exampleModule: ExampleModule, file: File): List<File> {
        return exampleModule.getCandidateExampleFiles(file)
    }

    /**
     * validatorResolverFor, resolverFor and renameResolverFor all build an ExampleResolver over
     * the session. The last two take the validator from the inline source itself.
     */
    private fun validatorResolverFor(
        validator: ExternalExampleValidator,
        session: WorkspaceSession,
    ): ExampleResolver {
        return ExampleResolver(session, validator)
    }

    private fun resolverFor(source: InlineSource, session: WorkspaceSession): ExampleResolver {
        return ExampleResolver(session, source.source)
    }

    private fun renameResolverFor(source: InlineSource, session: WorkspaceSession): ExampleResolver {
        return ExampleResolver(session, source.source)
    }

    /**
     * Builds the edit result that PlanExecutor applies for an inline update, targeting the example
     * by its descriptor id.
     */
    private fun updateStubWith(
        source: InlineSource,
        example: ExampleFromFile,
        resolver: ExampleResolver,
    ): EditResult<ResolvedReferences> {
        return resolver.importInlineExample(ExampleId.Inline(source.descriptor.id), example)
    }

    private fun renameStubWith(
        source: InlineSource,
        newName: String,
        resolver: ExampleResolver,
    ): EditResult<ResolvedReferences> {
        return resolver.loadInlineExamples(ExampleId.Inline(source.descriptor.id), newName)
    }

    private fun deleteInlineExamplesWith(
        inlineReferences: List<ExampleId.Inline>,
        resolver: ExampleResolver,
    ): EditResult<ResolvedReferences> {
        return resolver.buildInlineExamples(inlineReferences)
    }

    /**
     * LicenseResolver.utilize is called for each conversion before the example is loaded, so it
     * runs even when importExample then throws. importExample's ContractExceptions propagate to
     * ExampleConverter.
     */
    private fun runImportConversion(
        validator: ExternalExampleValidator,
        migrator: ExampleMigrator,
        session: WorkspaceSession,
        conversion: ExampleConversion,
    ): EditResult<OpenApiPreparedImport> {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.EXAMPLES_IMPORTED,
            listOf(RalraroProtocol.HTTP),
        )
        return migrator.convertImports(
            mode = conversion.mode,
            workspace = session,
            context = importExample(
                validator = validator,
                exampleId = conversion.exampleId,
                mode = conversion.mode,
            ),
        )
    }

    /**
     * Unwraps the prepared imports from their ImportedExample wrappers and merges them all in one
     * migrator call on the shared session.
     */
    private fun runImport(
        migrator: ExampleMigrator,
        validator: ExternalExampleValidator,
        session: WorkspaceSession,
        preparedExamples: List<ImportedExample<OpenApiPreparedImport>>,
    ): EditResult<ResolvedReferences> {
        return migrator.mergeImports(
            validator = validator,
            imports = preparedExamples.map { it.value },
            workspace = session,
        )
    }

    /**
     * Follows the same order as runImportConversion. LicenseResolver.utilize is called first. The
     * id must then load as an InlineSource and allow EXPORT, plus DELETE for MOVE; otherwise a
     * ContractException is thrown.
     */
    private fun runExportConversion(
        validator: ExternalExampleValidator,
        migrator: ExampleMigrator,
        conversion: ExampleConversion,
    ): EditResult<OpenApiPreparedExport> {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.EXAMPLES_EXPORTED,
            listOf(RalraroProtocol.HTTP),
        )
        val source = ExampleSource.factory.load(validator, conversion.exampleId) as? InlineSource
            ?: throw ContractException("Example does not allow EXPORT action")
        applyAction(source.descriptor, ExampleActionDto.EXPORT, conversion.mode)
        return migrator.createInlineExample(
            source = source,
            mode = conversion.mode,
        )
    }

    /**
     * Like runImport, except that mergeExports takes only the session and the unwrapped exports,
     * not the validator.
     */
    private fun runExport(
        migrator: ExampleMigrator,
        session: WorkspaceSession,
        preparedExports: List<ImportedExample<OpenApiPreparedExport>>,
    ): EditResult<ResolvedReferences> {
        return migrator.mergeExports(
            workspace = session,
            exports = preparedExports.map { it.value },
        )
    }

    /**
     * Escapes per JSON Pointer rules. The tilde must be replaced before the slash, or the tilde in
     * a newly written ~1 would become ~01. For example, application/vnd~x becomes
     * application~1vnd~0x.
     */
    private fun String.escapeJsonPointer(): String = replace("~", "~0").replace("/", "~1")
}
