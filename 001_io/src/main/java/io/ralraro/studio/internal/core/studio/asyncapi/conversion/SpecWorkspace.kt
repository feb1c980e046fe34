package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.asyncapi.AsyncApiSpecification
import io.ralraro.async.internal.channel.ExchangeSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import java.io.File
import kotlin.LazyThreadSafetyMode

/**
 * Per-spec workspace holding the spec, its resolver, the test- and mock-scoped feature metadata
 * and the spec's example files. Everything is loaded lazily on first access.
 */
class SpecWorkspace(
    val specFile: File,
    val baseDir: File = specFile.parentFile,
    loadSpec: () -> AsyncSpec = { loadSpecFrom(specFile) },
    collectFiles: () -> List<File> = { collectExampleFiles(specFile) },
) {
    // Not synchronized: if several threads touch this at once, the spec may be loaded more than
    // once. A workspace therefore belongs to one thread. The other lazy values follow the same
    // rule.
    val loadedSpec: AsyncSpec by lazy(LazyThreadSafetyMode.NONE, loadSpec)

    // All schema patterns are built before the resolver is created. The first access here also
    // loads the spec.
    val resolver: Resolver by lazy(LazyThreadSafetyMode.NONE) {
        val allPatterns = loadedSpec.schemaResolver.buildPatterns()
        loadedSpec.createResolver(allPatterns)
    }

    /** AsyncFeatureMetadata for the test side of the spec. */
    val testScope: AsyncFeatureMetadata by lazy(LazyThreadSafetyMode.NONE) {
        // The test side merges exchanges for AsyncAPI specs. Spec types other than the two listed
        // fall back to loadOperations with the shared resolver.
        val operations = when (val spec = loadedSpec) {
            is AsyncApiSpecification -> spec.buildExchangesWithMerge()
            is ExchangeSpecification -> spec.groupedOperations()
            else -> spec.loadOperations(resolver)
        }
        AsyncFeatureMetadata(
            specFile,
            resolver,
            loadedSpec,
            operations,
        )
    }

    /** AsyncFeatureMetadata for the mock side of the spec. */
    val mockScope: AsyncFeatureMetadata by lazy(LazyThreadSafetyMode.NONE) {
        // Unlike the test side, AsyncAPI specs use retry exchanges here. The other branches match
        // the test side apart from mockExchanges.
        val operations = when (val spec = loadedSpec) {
            is AsyncApiSpecification -> spec.buildOverriddenExchanges()
            is ExchangeSpecification -> spec.baseOperations()
            else -> spec.loadOperations(resolver)
        }
        AsyncFeatureMetadata(
            specFile,
            resolver,
            loadedSpec,
            operations,
        )
    }

    /** Example files of this spec, resolved to canonical files and de-duplicated by path. */
    val exampleFiles: List<File> by lazy(LazyThreadSafetyMode.NONE) {
        // collectFiles runs only once, on first access. A file found under several execution modes
        // appears once.
        canonicalUniqueFiles(collectFiles)
    }

    /** Checks whether [example] is importable; [strict] is passed on to the check. */
    fun checkImportability(example: ExternalisedExample, strict: Boolean = false): Result =
        example.importability(strict)

    // These are the default loaders used when the constructor is not given its own. The spec is
    // created with ExecutionMode.NONE.
    companion object {
        private fun loadSpecFrom(specFile: File): AsyncSpec =
            AsyncSpec.FACTORY.createSpec(SpecExecutionInfo.from(specFile), ExecutionMode.NONE)

        // Collect the candidate example files of all three execution modes.
        private fun collectExampleFiles(specFile: File): List<File> =
            listOf(ExecutionMode.TEST, ExecutionMode.MOCK, ExecutionMode.NONE).flatMap { mode ->
                ExternalisedExample.getCandidateExampleFiles(specFile, mode)
            }

        // Canonicalises the files and keeps the first file for each canonical path.
        private fun canonicalUniqueFiles(files: () -> List<File>): List<File> =
            files().map { it.canonicalFile }
                .distinctBy(File::getCanonicalPath)
    }
}
