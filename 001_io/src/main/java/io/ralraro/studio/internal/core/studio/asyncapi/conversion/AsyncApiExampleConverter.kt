/*
 * Converts AsyncAPI examples between external example files and inline examples in two steps.
 * prepareImport and prepareExport each handle one example and return a plan object holding a
 * create request or planned file mutations. prepareImports and prepareExports then take the
 * collected plans and pass them in one batch to AsyncInlineExampleService or
 * WorkspaceSession.commit. Every step reports problems as EditResult.Failure and returns at the
 * first one, so later steps see only successful values.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.examples.ExampleConverter
import io.ralraro.studio.internal.core.studio.asyncapi.example.source.AsyncInlineExampleService
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.MutationPhase
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import java.io.File

class AsyncApiExampleConverter {
    fun prepareImport(
        session: WorkspaceSession,
        context: AsyncApiExternalExampleConversionContext,
        mode: ExampleConversionMode
    ): EditResult<AsyncApiPreparedImport> {
        // The service is bound to the source of the external handle being imported.
        val service = AsyncInlineExampleService(session, context.handle.source)
        val request = when (
            val created = service.createExampleFile(
                exampleName = context.handle.file.nameWithoutExtension,
                exchange = context.exchange,
                example = context.example
            )
        ) {
            is EditResult.Success -> created.value
            is EditResult.Failure -> return created
        }

        // In MOVE mode the result of reading the external file becomes the single planned
        // mutation; any other mode plans no mutations.
        val mutations = if (mode == ExampleConversionMode.MOVE) {
            when (
                val planned = ExampleConverter.readExampleFile(context.handle.file)
                    .flatMap { EditResult.Success(listOf(it)) }
            ) {
                is EditResult.Success -> planned.value
                is EditResult.Failure -> return planned
            }
        } else {
            emptyList()
        }

        return EditResult.Success(
            AsyncApiPreparedImport(
                request = request,
                physicalMutations = mutations
            )
        )
    }

    fun prepareImports(
        workspace: SpecWorkspace,
        session: WorkspaceSession,
        imports: List<AsyncApiPreparedImport>
    ): EditResult<ResolvedReferences> {
        // An empty batch is rejected with INVALID_SOURCE before any service is built.
        if (imports.isEmpty()) {
            return EditResult.failure(ErrorCode.INVALID_SOURCE, "No AsyncAPI imports were provided.")
        }

        val service = AsyncInlineExampleService(session, workspace)
        // All requests and all mutations from every import go into one saveExampleFiles call,
        // keeping list order.
        return service.saveExampleFiles(
            requests = imports.map(AsyncApiPreparedImport::request),
            physicalMutations = imports.flatMap(AsyncApiPreparedImport::physicalMutations)
        )
    }

    fun prepareExport(
        handle: AsyncExample.InlineExample,
        directory: File,
        mode: ExampleConversionMode
    ): EditResult<AsyncApiPreparedExport> {
        // The file name comes from the descriptor name; a name that resolveExampleFile rejects
        // ends the export with INVALID_SOURCE and no serialization is attempted.
        val exampleFile = resolveExampleFile(directory, handle.descriptor.name)
            ?: return EditResult.failure(
                ErrorCode.INVALID_SOURCE,
                "The inline AsyncAPI example name cannot be used as an external filename."
            )
        val example = when (val serialized = serializeExample(handle)) {
            is EditResult.Success -> serialized.value
            is EditResult.Failure -> return serialized
        }

        return EditResult.Success(
            AsyncApiPreparedExport(
                mode = mode,
                handle = handle,
                physicalMutations = listOf(
                    PlannedPhysicalMutation(
                        mutation = FileMutation.CreateFile(
                            path = exampleFile.toPath(),
                            content = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(example)
                        ),
                        phase = MutationPhase.BEFORE_DOCUMENTS
                    )
                )
            )
        )
    }

    fun prepareExports(
        session: WorkspaceSession,
        exports: List<AsyncApiPreparedExport>
    ): EditResult<ResolvedReferences> {
        if (exports.isEmpty()) {
            return EditResult.failure(ErrorCode.INVALID_SOURCE, "No AsyncAPI exports were provided.")
        }

        // Only the first export's source is used to build the service, so the batch is expected to
        // come from a single source.
        val service = AsyncInlineExampleService(session, exports.first().handle.source)
        val mutations = exports.flatMap(AsyncApiPreparedExport::physicalMutations)
        // Two exports with the same name into the same directory resolve to the same path, so the
        // combined mutations go through assignUniqueFileNames before anything is committed.
        val uniqueMutations = ExampleConverter.assignUniqueFileNames(mutations)
        val movedIds = exports
            .filter { it.mode == ExampleConversionMode.MOVE }
            .map { ExampleId.InlineExampleId(it.handle.descriptor.id) }

        // When no export uses MOVE, only the file mutations are committed, with an empty list of
        // document edits; otherwise the moved inline ids go to saveExamples along with the
        // mutations.
        if (movedIds.isEmpty()) {
            return session.commit(emptyList(), uniqueMutations)
        }

        return service.saveExamples(
            ids = movedIds,
            physicalMutations = uniqueMutations
        )
    }

    // Returns null when the name is blank, contains a path separator or resolves outside the directory.
    private fun resolveExampleFile(directory: File, name: String): File? {
        if (name.isBlank() || '/' in name || '\\' in name) return null

        // Both sides are canonical so the parent check compares like with like; a relative
        // directory such as "out" and its resolved child are compared in absolute, symlink-free
        // form.
        val parent = directory.canonicalFile
        return parent.resolve("$name.json")
            .canonicalFile
            .takeIf { it.parentFile == parent }
    }

    private fun serializeExample(handle: AsyncExample.InlineExample): EditResult<ExternalisedExample> {
        return try {
            // A null from toExampleIfPresent means there is nothing to serialize and yields an
            // UNSUPPORTED_SOURCE failure.
            val example = handle.exchange.toExampleIfPresent(handle.source.mockScope.resolver)
                ?: return failure("The inline AsyncAPI example could not be serialized.")
            // The copy carries the inline descriptor's name into the external example.
            EditResult.Success(example.copy(name = handle.descriptor.name))
        } catch (error: Exception) {
            // Any exception becomes a failure, using its message when one exists and the fixed
            // text otherwise.
            failure(error.message ?: "The inline AsyncAPI example could not be serialized.")
        }
    }

    private fun <T> failure(message: String): EditResult<T> {
        // Serialization failures use UNSUPPORTED_SOURCE, unlike the INVALID_SOURCE used for bad
        // names and empty batches.
        return EditResult.failure(ErrorCode.UNSUPPORTED_SOURCE, message)
    }
    companion object {
        /**
         * One mapper is shared by every converter instance; KotlinModule lets Jackson handle
         * Kotlin classes.
         */
        private val jsonMapper: ObjectMapper = ObjectMapper().registerModule(
            KotlinModule.Builder().build()
        )
    }
}
