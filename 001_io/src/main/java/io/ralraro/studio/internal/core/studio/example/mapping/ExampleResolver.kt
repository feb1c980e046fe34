/*
 * Renames, deletes and imports OpenAPI inline examples by turning each request into node edits and
 * committing them through the workspace session. Every public method chains EditResult steps with
 * flatMap and map, so the first failure is returned as is and nothing is committed. Inline
 * examples are found by loading the example source through the validator, building the stub's
 * surface from its source path, and then picking the surface's examples that carry the stub's
 * name. Imports first check that the file's response fits the selected operation and strip
 * security scheme parameters from the request. They then build the desired examples and reconcile
 * them into a payload before committing.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.HttpRequest
import io.ralraro.core.NamedStubSource
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map
import io.ralraro.studio.internal.core.studio.document.edit.unwrapOrThrow
import io.ralraro.studio.internal.core.studio.examplerows.ExampleId
import io.ralraro.studio.internal.core.studio.examplerows.ExampleScenarioMatcher
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource
import io.ralraro.studio.internal.core.studio.examplerows.ExternalExampleValidator
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource.ExternalSource
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource.InlineSource
import io.ralraro.studio.internal.core.studio.examples.ExampleConverter
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import io.ralraro.studio.internal.core.studio.reference.ReferencePruner
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

/**
 * The context loads example sources, supplies the feature for scenario matching and strips
 * security scheme parameters. The helpers below are built once and share the same session.
 */
internal class ExampleResolver(
    private val repository: WorkspaceSession,
    private val context: ExternalExampleValidator,
) {
    private val exampleBuilder = ExampleBuilder()
    private val validator = ExampleReconciler(repository)
    private val stubLoader = StubExampleBuilder(repository)
    /**
     * The pruner is used only when examples are deleted, to add edits derived from the use sites
     * those deletions remove.
     */
    private val deduplicator = ReferencePruner(repository)

    /**
     * Renames every mapping key bound to the inline example's stub name. It fails with NOT_FOUND
     * if the example cannot be parsed or no binding exists.
     */
    fun loadInlineExamples(
        example: ExampleId.Inline,
        newName: String,
    ): EditResult<ResolvedReferences> =
        parseInlineExample(example).flatMap { inline ->
            findInlineExamples(inline).flatMap { entries ->
                if (inline.handle.namedStub.name == newName) {
                    // Renaming to the current name still succeeds, committing an empty edit list
                    // instead of failing.
                    repository.commit(edits = emptyList())
                } else {
                    repository.commit(
                        edits = entries
                            .distinctBy { it.entry.keyOf() }
                            .map { NodeEdit.RenameMappingKey(it.entry, newKey = newName) },
                    )
                }
            }
        }

    /**
     * Deletes all listed inline examples in one commit. An empty list is a NOT_FOUND failure. Each
     * example is planned on its own, and if any plan fails, the early return in unwrapOrThrow
     * hands back that failure before anything is committed.
     */
    fun buildInlineExamples(
        examples: List<ExampleId.Inline>,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> {
        if (examples.isEmpty()) return notFound("Current source does not contain the requested inline examples.")

        val plan = examples.map { example ->
            parseInlineExample(example).flatMap { inline ->
                findInlineExamples(inline).map { entries ->
                    val affectedEntries = entries.distinctBy { it.entry.keyOf() }
                    // The targets of the removed entries are collected so the pruner can handle
                    // uses that these deletions leave behind.
                    val removedUses = affectedEntries.map { it.entry.to }
                    val nodeEdits = affectedEntries
                        .map { NodeEdit.RemoveMappingEntry(it.entry, removeParentIfEmpty = true) }
                    DeleteChanges(nodeEdits, removedUses)
                }
            }
        }.combine().unwrapOrThrow { return it as EditResult<ResolvedReferences> }

        val nodeEdits = plan.flatMap { it.changes }
        val removedUses = plan.flatMap { it.removedUseSites }
        // Pruning runs once over the combined plans, so it sees the removals from every example
        // together.
        val prunedSchemaChanges = deduplicator.prune(removedUses, nodeEdits)
        return repository.commit(
            edits = nodeEdits + prunedSchemaChanges,
            physicalMutations = physicalMutations,
        )
    }

    /**
     * Replaces an inline example's content with the file's example. The new content is reconciled
     * against the surface under the stub's existing name, so the name is kept.
     */
    fun importInlineExample(
        example: ExampleId.Inline,
        file: ExampleFromFile,
    ): EditResult<ResolvedReferences> {
        val payload = parseInlineExample(example).flatMap { inline ->
            findScenario(inline).flatMap { scenario ->
                checkOperationMatch(inline.selection, scenario, file).flatMap {
                    // Security scheme parameters are stripped before building, so the stored
                    // example does not carry them.
                    val resolvedRequest = bindRequest(scenario, file.request)
                    val resolvedFile = file.withRequest(resolvedRequest)
                    exampleBuilder.buildExamples(inline.surface, scenario, resolvedFile).flatMap { desired ->
                        validator.reconcile(inline.surface, inline.handle.namedStub.name, desired)
                    }
                }
            }
        }.unwrapOrThrow { return it as EditResult<ResolvedReferences> }
        return repository.commit(payload)
    }

    /**
     * Builds a create request from the stub's source, then imports it as a batch of one, passing
     * the physical mutations through.
     */
    fun importWithStubs(
        scenario: Scenario,
        file: ExampleFromFile,
        source: NamedStubSource,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> =
        importFromStub(scenario, file, source).flatMap {
            importExamples(listOf(it), physicalMutations)
        }

    /**
     * Builds the creation request without committing anything. The base name comes from the
     * sanitized file name without its extension, and a blank result fails before any surface is
     * loaded.
     */
    fun importFromStub(
        scenario: Scenario,
        file: ExampleFromFile,
        source: NamedStubSource,
    ): EditResult<OpenApiInlineExampleCreateRequest> {
        val baseName = ExampleConverter.sanitizeFileName(file.file.nameWithoutExtension)
        if (baseName.isBlank()) return invalidSource("The OpenAPI example file name is missing.")
        return stubLoader.buildFromPath(context, source).flatMap { surface ->
            checkOperationMatch(surface.selection, scenario, file).flatMap {
                val resolvedRequest = bindRequest(scenario, file.request)
                val resolvedFile = file.withRequest(resolvedRequest)
                // checkSupported runs before buildExamples, so a file the surface cannot hold is
                // rejected before any examples are built.
                exampleBuilder.checkSupported(surface.surface, resolvedFile).flatMap {
                    exampleBuilder.buildExamples(surface.surface, scenario, resolvedFile).map { desired ->
                        OpenApiInlineExampleCreateRequest(
                            requestedName = baseName,
                            desired = desired,
                            surface = surface.surface,
                        )
                    }
                }
            }
        }
    }

    /**
     * Commits several created examples together, giving each one a name that does not clash across
     * its surface's targets. An empty list is a NOT_FOUND failure.
     */
    fun importExamples(
        examples: List<OpenApiInlineExampleCreateRequest>,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> {
        if (examples.isEmpty()) return notFound("Current source does not contain importable examples.")
        // Maps each physical target to the names already taken in it. If any surface fails to list
        // its names, the call returns that failure at once.
        val reservedNamesByPath = mutableMapOf<PhysicalTarget, MutableSet<String>>()
        // Existing names of all examples are collected before any new name is reserved.
        examples.forEach { example ->
            val namesByKey = example.surface.namesByKey().unwrapOrThrow {
                return it as EditResult<ResolvedReferences>
            }
            namesByKey.forEach { (key, names) ->
                reservedNamesByPath.getOrPut(key) { mutableSetOf() }.addAll(names)
            }
        }
        // Each requested name is reserved against the shared index, over all the targets its
        // surface covers.
        val requests = examples.map { example ->
            OpenApiReconciliationRequest(
                exampleName = ExampleConverter.reserveNameAcross(
                    name = example.requestedName,
                    targets = example.surface.keys,
                    index = reservedNamesByPath,
                ),
                desired = example.desired,
                surface = example.surface,
            )
        }
        // All requests are reconciled into one payload, so a single failure stops the whole batch
        // before the commit.
        val payload = validator.reconcileAll(requests).unwrapOrThrow { return it as EditResult<ResolvedReferences> }
        return repository.commit(payload, physicalMutations = physicalMutations)
    }

    /**
     * Returns the bindings named after the stub. An empty match becomes NOT_FOUND, so callers
     * never plan edits for a missing example.
     */
    private fun findInlineExamples(
        inline: OpenApiInlineExampleSourceContext,
    ): EditResult<List<NamedExampleBinding>> {
        val stubName = inline.handle.namedStub.name
        return inline.surface.examplesNamed(stubName).flatMap { examples ->
            if (examples.isEmpty()) {
                notFound("Current source does not contain inline example '$stubName'.")
            } else {
                EditResult.Success(examples)
            }
        }
    }

    /**
     * Loads the example source and accepts only inline sources. ContractException maps to
     * NOT_FOUND, while IllegalArgumentException and IllegalStateException map to INVALID_SOURCE,
     * each keeping the exception message when one is present.
     */
    private fun parseInlineExample(
        example: ExampleId.Inline,
    ): EditResult<OpenApiInlineExampleSourceContext> {
        val source = try {
            when (val parsed = ExampleSource.factory.load(context, example.id)) {
                is InlineSource -> parsed
                is ExternalSource -> return notFound("Example '${example.id}' is not an OpenAPI inline example.")
            }
        } catch (exception: ContractException) {
            return notFound(exception.message ?: "Inline example is not available for this specification.")
        } catch (exception: IllegalArgumentException) {
            return invalidSource(exception.message ?: "OpenAPI inline example source metadata is invalid.")
        } catch (exception: IllegalStateException) {
            return invalidSource(exception.message ?: "OpenAPI inline example source metadata is missing.")
        }
        // The stub's source path is required, because the surface is built from it.
        val path = source.namedStub.source ?: return invalidSource("OpenAPI inline example source metadata is missing.")
        return stubLoader.buildFromPath(context, path).map { surface ->
            OpenApiInlineExampleSourceContext(
                handle = source,
                selection = surface.selection,
                surface = surface.surface,
            )
        }
    }

    /**
     * The example must belong to exactly one scenario: none gives NOT_FOUND, and two or more give
     * CONFLICT.
     */
    private fun findScenario(inline: OpenApiInlineExampleSourceContext): EditResult<Scenario> =
        ExampleScenarioMatcher.matchScenariosFor(context.feature, inline.handle).let { matches ->
            when (matches.size) {
                0 -> notFound("The current OpenAPI example is not associated with a scenario.")
                1 -> EditResult.Success(matches.single())
                else -> EditResult.failure(ErrorCode.CONFLICT, "The current OpenAPI example is associated with multiple scenarios.")
            }
        }

    private fun checkOperationMatch(
        selection: OperationSelection,
        scenario: Scenario,
        file: ExampleFromFile,
    ): EditResult<Unit> {
        // Checks the scenario's identifier against the file's request and response status.
        val statusMatches = scenario.identifierMatchesRequestForResponseStatus(file.request, file.response.status)
        // An OpenAPI "default" response covers any status, so only the content type is compared.
        // Any other response compares status and content type together.
        val contentMatches = if (selection.response.status == "default") {
            scenario.matchesContentType(file.response)
        } else {
            scenario.matchesStatusAndContentType(file.response)
        }
        // Both checks must pass. Otherwise the file is taken to target a different operation and
        // fails with INVALID_SOURCE.
        if (statusMatches && contentMatches) return EditResult.Success(Unit)
        return invalidSource("The edited OpenAPI example selects a different operation.")
    }

    private fun bindRequest(scenario: Scenario, request: HttpRequest): HttpRequest {
        return context.stripSecuritySchemeParams(scenario, request)
    }

    private fun <T> invalidSource(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.INVALID_SOURCE, message)

    private fun <T> notFound(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.NOT_FOUND, message)
}
