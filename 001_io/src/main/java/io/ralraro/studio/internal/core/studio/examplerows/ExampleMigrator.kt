/*
 * Prepares and commits conversions of OpenAPI examples between inline and external file form. On
 * import, convertImports turns one external example into a resolver request, plus a read of its
 * source file in MOVE mode. mergeImports then hands every request and mutation to
 * ExampleResolver.importExamples in one batch. On export, createInlineExample plans a JSON file in
 * the contract's first example directory, and mergeExports either commits those files directly or,
 * for MOVE exports, routes them through buildInlineExamples. Every error is returned as an
 * EditResult failure rather than thrown.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.openapi.example.fix.fillEmptyBodies
import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource.InlineSource
import io.ralraro.studio.internal.core.studio.example.mapping.ExampleResolver
import io.ralraro.studio.internal.core.studio.examples.ExampleConverter
import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.MutationPhase
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import java.io.File

internal class ExampleMigrator {
    fun convertImports(
        mode: ExampleConversionMode,
        workspace: WorkspaceSession,
        context: OpenApiExternalExampleConversionContext
    ): EditResult<OpenApiPreparedImport> =
        ExampleResolver(workspace, context.handle.source)
            .importFromStub(context.scenario, context.example, context.sourceMetadata)
            .flatMap { request ->
                val sourceMutations = if (mode == ExampleConversionMode.MOVE) {
                    // In MOVE mode, the read result becomes the only source mutation. A read
                    // failure returns early from the flatMap lambda, so no prepared import is
                    // built.
                    when (val read = ExampleConverter.readExampleFile(context.handle.file).map { listOf(it) }) {
                        is EditResult.Success -> read.value
                        is EditResult.Failure -> return@flatMap read
                    }
                } else emptyList()
                EditResult.Success(OpenApiPreparedImport(request, sourceMutations))
            }

    fun mergeImports(validator: ExternalExampleValidator, imports: List<OpenApiPreparedImport>, workspace: WorkspaceSession): EditResult<ResolvedReferences> {
        // An empty batch is rejected before any resolver is created, so the workspace is never
        // called with nothing to do.
        if (imports.isEmpty()) return EditResult.failure(ErrorCode.INVALID_SOURCE, "No OpenAPI imports were provided.")
        // Requests and physical mutations are flattened in the order of the imports, and the
        // caller's validator is used for the whole batch.
        return ExampleResolver(workspace, validator).importExamples(
            imports.map(OpenApiPreparedImport::request),
            imports.flatMap(OpenApiPreparedImport::physicalMutations)
        )
    }

    fun createInlineExample(source: InlineSource, mode: ExampleConversionMode): EditResult<OpenApiPreparedExport> {
        // A blank name, or one containing a path separator, yields null here and becomes an
        // INVALID_SOURCE failure.
        val targetFile = resolveExampleFile(source.source, source.namedStub.name)
            ?: return EditResult.failure(ErrorCode.INVALID_SOURCE, "The inline OpenAPI example name cannot be used as an external filename.")
        // The stub gets its empty bodies filled and its name stamped before serialization, so the
        // file holds a named, complete example.
        val content = source.namedStub.stub.fillEmptyBodies().withName(source.namedStub.name).toJSON().toStringLiteral()
        // The file creation runs in the BEFORE_DOCUMENTS phase, so the file exists before any
        // document edits are applied.
        return EditResult.Success(
            OpenApiPreparedExport(
                mode = mode,
                handle = source,
                physicalMutations = listOf(PlannedPhysicalMutation(FileMutation.CreateFile(targetFile.toPath(), content), MutationPhase.BEFORE_DOCUMENTS))
            )
        )
    }

    fun mergeExports(workspace: WorkspaceSession, exports: List<OpenApiPreparedExport>): EditResult<ResolvedReferences> {
        if (exports.isEmpty()) return EditResult.failure(ErrorCode.INVALID_SOURCE, "No OpenAPI exports were provided.")
        // Unique names are assigned across the whole batch, because separate exports may target
        // the same file name.
        val physicalMutations = ExampleConverter.assignUniqueFileNames(exports.flatMap(OpenApiPreparedExport::physicalMutations))
        // Only MOVE exports are passed to buildInlineExamples, keyed by their inline descriptor
        // id.
        val inlineExpansions = exports.filter { it.mode == ExampleConversionMode.MOVE }
            .map { ExampleId.Inline(it.handle.descriptor.id) }
        // With no MOVE exports, only the planned files are committed and no document changes are
        // made.
        if (inlineExpansions.isEmpty()) return workspace.commit(emptyList(), physicalMutations)
        // The first export's source validator is used for every expansion in the batch.
        return ExampleResolver(workspace, exports.first().handle.source)
            .buildInlineExamples(inlineExpansions, physicalMutations)
    }

    // Returns null when the name would not yield a file directly inside the example directory.
    private fun resolveExampleFile(validator: ExternalExampleValidator, name: String): File? {
        if (name.isBlank() || name.contains('/') || name.contains('\\')) return null
        // The root is canonicalized so the parent comparison below works on resolved paths on both
        // sides.
        val root = ExampleModule(validator.ralraroConfig).getFirstExampleDir(validator.contractFile).canonicalFile
        val file = root.resolve("${name}.json").canonicalFile
        return file.takeIf { it.parentFile == root }
    }
}
