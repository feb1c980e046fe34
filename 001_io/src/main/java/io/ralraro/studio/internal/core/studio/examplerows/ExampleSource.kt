/*
 * Models OpenAPI examples as either external example files or inline stubs declared in the
 * contract, each carrying the validator it came from and a descriptor built by
 * ExampleDescriptorFactory. loadAll builds descriptors for every example file and every distinct
 * inline stub. load parses an id, searches only the matching kind and stops at the first id match.
 * External descriptors are rebuilt whenever the file or example content changes, re-running
 * validation to decide importability and issues. Inline descriptors need the stub's source
 * metadata; a stub without it makes construction throw IllegalArgumentException.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Issue
import io.ralraro.core.NamedStub
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.studio.internal.core.studio.examples.ExampleDescriptorFactory
import io.ralraro.studio.internal.core.studio.examples.ExampleValidation
import io.ralraro.studio.internal.core.studio.util.relativizePath
import java.io.File

sealed interface ExampleSource {
    val source: ExternalExampleValidator
    val descriptor: ExampleDescriptorDto

    data class ExternalSource(
        val file: File,
        override val source: ExternalExampleValidator,
        override val descriptor: ExampleDescriptorDto
    ) : ExampleSource {
        companion object factory {
            /**
             * Files loaded from disk start as not importable with no issues until content is
             * validated through withExampleFile or withExample.
             */
            fun fromFile(source: ExternalExampleValidator, file: File): ExternalSource = create(file, false, source)

            fun create(
                file: File,
                partial: Boolean = false,
                source: ExternalExampleValidator,
                name: String = file.nameWithoutExtension,
                reasons: Map<ExampleActionDto, List<Issue>> = emptyMap()
            ): ExternalSource {
                // The file is canonicalized once so the stored file, the spec file and the
                // relative display location all refer to the same resolved path.
                val canonicalFile = file.canonicalFile
                return ExternalSource(
                    file = canonicalFile,
                    source = source,
                    descriptor = ExampleDescriptorFactory.createOpenApiExternalDescriptor(
                        specFile = canonicalFile,
                        contextDir = source.contractFile,
                        displayLocation = canonicalFile.relativizePath(source.examplesDirectory),
                        name = name,
                        importable = partial,
                        issues = reasons
                    )
                )
            }
        }

        /**
         * When content is given, importability and issues come from validating it; without
         * content, the previous descriptor's IMPORT action and reasons carry over to the new file,
         * so moving an example to another file keeps its earlier validation outcome.
         */
        fun withExampleFile(file: File, content: ExampleFromFile? = null): ExternalSource {
            val result = content?.let(source::validateExample)
            return create(
                file = file,
                partial = result?.let(ExampleValidation::isSuccessOrPartialFailure) ?: descriptor.actions.contains(ExampleActionDto.IMPORT),
                source = source,
                name = file.nameWithoutExtension,
                reasons = result?.let(ExampleValidation::toImportIssues) ?: descriptor.reasons
            )
        }

        /**
         * Unlike withExampleFile, this keeps the current file as it is without canonicalizing it,
         * and it re-validates the supplied example on every call.
         */
        fun withExample(example: ExampleFromFile, name: String = file.nameWithoutExtension): ExternalSource {
            val result = source.validateExample(example)
            return ExternalSource(
                file = file,
                source = source,
                descriptor = ExampleDescriptorFactory.createOpenApiExternalDescriptor(
                    specFile = file,
                    contextDir = source.contractFile,
                    displayLocation = file.relativizePath(source.examplesDirectory),
                    name = name,
                    importable = ExampleValidation.isSuccessOrPartialFailure(result),
                    issues = ExampleValidation.toImportIssues(result)
                )
            )
        }
    }

    data class InlineSource(
        val namedStub: NamedStub,
        override val source: ExternalExampleValidator,
        override val descriptor: ExampleDescriptorDto
    ) : ExampleSource {
        companion object {
            fun fromStub(source: ExternalExampleValidator, stub: NamedStub): InlineSource {
                // The operation pointer from this metadata becomes the fragment of the display
                // location: the contract path relative to the examples directory, then '#', then
                // the pointer.
                val stubSource = stub.source ?: throw IllegalArgumentException("OpenAPI inline example source metadata is missing")
                return InlineSource(
                    namedStub = stub,
                    source = source,
                    descriptor = ExampleDescriptorFactory.createOpenApiInlineDescriptor(
                        file = source.contractFile,
                        stub = stub,
                        displayLocation = "${source.contractFile.relativizePath(source.examplesDirectory)}#${stubSource.operationPointer}"
                    )
                )
            }
        }

        /**
         * Renaming copies the stub and regenerates the whole descriptor from it rather than
         * editing the existing descriptor.
         */
        fun rename(newName: String): InlineSource = fromStub(source, namedStub.copy(name = newName))
    }

    companion object factory {
        fun loadAll(source: ExternalExampleValidator): List<ExampleSource> {
            // External files are mapped first but placed after the inline examples in the combined
            // list.
            val externalExamples = source.exampleFiles.map { file -> ExternalSource.fromFile(source, file) }
            // Inline stubs are deduplicated by their name and operation source
            val uniqueStubs = source.inlineNamedStubs.distinctBy { stub ->
                val stubSource = stub.source ?: throw IllegalArgumentException("OpenAPI inline example source metadata is missing")
                // distinctBy keeps the first stub for each pair: two stubs named "ok" with equal
                // source collapse to one, while the same name with different sources stays as two
                // entries.
                stub.name to stubSource
            }
            val inlineExamples = uniqueStubs.map { stub -> InlineSource.fromStub(source, stub) }
            // The combined list goes through validateUniqueIds, keyed by descriptor id and
            // labelled "OpenAPI example", and its return value is what callers receive.
            return ExampleValidation.validateUniqueIds(inlineExamples + externalExamples, "OpenAPI example") { example -> example.descriptor.id }
        }

        /**
         * The parsed id kind decides which collection is searched, so an inline id is never
         * matched against example files and an external id is never matched against stubs.
         */
        fun load(source: ExternalExampleValidator, exampleId: String): ExampleSource {
            return when (val parsed = ExampleId.parse(exampleId)) {
                is ExampleId.Inline -> findStubExample(source, parsed)
                is ExampleId.External -> findFileExample(source, parsed)
            }
        }

        private fun findFileExample(source: ExternalExampleValidator, exampleId: ExampleId.External): ExternalSource {
            return source.exampleFiles
                .asSequence()
                .map { file -> ExternalSource.fromFile(source, file) }
                .find { example -> example.descriptor.id == exampleId.id }
                ?: throwUnavailable()
        }

        /**
         * Unlike loadAll, stubs are not deduplicated here; the first stub whose descriptor id
         * matches wins, and because the sequence is lazy, later stubs are never turned into
         * descriptors.
         */
        private fun findStubExample(source: ExternalExampleValidator, exampleId: ExampleId.Inline): InlineSource {
            return source.inlineNamedStubs
                .asSequence()
                .map { stub -> InlineSource.fromStub(source, stub) }
                .find { example -> example.descriptor.id == exampleId.id }
                ?: throwUnavailable()
        }

        /**
         * Returning Nothing lets this call sit on the right of the elvis operator in both finders
         * without a cast.
         */
        private fun throwUnavailable(): Nothing {
            throw ContractException("Example is not available for this specification")
        }
    }
}

/**
 * These aliases let the nested variants be referenced without the ExampleSource prefix.
 */
typealias InlineSource = ExampleSource.InlineSource
typealias ExternalSource = ExampleSource.ExternalSource
