/*
 * Represents an AsyncAPI example in a spec workspace, either as an external example file or as an
 * inline operation exchange, each paired with a descriptor built by ExampleDescriptorFactory.
 * Lookup parses the ID's prefix with ExampleId, then scans the workspace's example files or
 * mock-scope operations, building a descriptor for each candidate until one has a matching ID. If
 * nothing matches, a ContractException is thrown. The with* methods never mutate an example; they
 * return a new instance with a rebuilt descriptor.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.core.Issue
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.studio.internal.core.studio.examples.ExampleDescriptorFactory
import io.ralraro.studio.internal.core.studio.examples.ExampleValidation
import io.ralraro.studio.internal.core.studio.util.relativizePath
import java.io.File

sealed interface AsyncExample {
    val source: SpecWorkspace
    val descriptor: ExampleDescriptorDto

    data class ExternalExample(
        val file: File,
        override val source: SpecWorkspace,
        override val descriptor: ExampleDescriptorDto,
    ) : AsyncExample {
        /**
         * Importability is checked again against the workspace for the given example, and the
         * descriptor is rebuilt for the same file; the name defaults to the file's base name.
         */
        fun withExample(example: ExternalisedExample, name: String = file.nameWithoutExtension): ExternalExample {
            val importability = source.checkImportability(example)
            return copy(
                descriptor = ExampleDescriptorFactory.createAsyncApiExternalDescriptor(
                    name,
                    file,
                    source.specFile,
                    file.relativizePath(source.baseDir),
                    importable = ExampleValidation.isSuccessOrPartialFailure(importability),
                    issues = ExampleValidation.toImportIssues(importability),
                ),
            )
        }

        fun withFile(
            file: File,
            name: String,
            example: ExternalisedExample? = null,
        ): ExternalExample {
            // Without an example, no check runs, so the issues and importability are carried over
            // from the current descriptor.
            val importability = example?.let(source::checkImportability)
            val reasons = importability?.let(ExampleValidation::toImportIssues) ?: descriptor.reasons
            // Here importable means the old descriptor offered the IMPORT action.
            val isImportable = importability?.let(ExampleValidation::isSuccessOrPartialFailure)
                ?: descriptor.actions.contains(ExampleActionDto.IMPORT)
            // create canonicalises the new file, so the result never keeps the path as it was
            // passed in.
            return create(file, source, isImportable, name, reasons)
        }

        companion object {
            /**
             * The example's content is not checked here, so descriptors built during lookup are
             * always non-importable and have no issues.
             */
            fun forFile(source: SpecWorkspace, file: File): ExternalExample {
                return create(file, source, false)
            }

            fun create(
                file: File,
                source: SpecWorkspace,
                isImportable: Boolean = false,
                name: String = file.nameWithoutExtension,
                reasons: Map<ExampleActionDto, List<Issue>> = emptyMap(),
            ): ExternalExample {
                // The stored file and the path relativised against the workspace base both use the
                // canonical form, so a path such as "dir/../x.json" is reduced to "x.json" first.
                val canonicalFile = file.canonicalFile
                return ExternalExample(
                    file = canonicalFile,
                    source = source,
                    descriptor = ExampleDescriptorFactory.createAsyncApiExternalDescriptor(
                        name,
                        canonicalFile,
                        source.specFile,
                        canonicalFile.relativizePath(source.baseDir),
                        importable = isImportable,
                        issues = reasons,
                    ),
                )
            }
        }
    }

    data class InlineExample(
        val exchange: OperationExchange,
        override val source: SpecWorkspace,
        override val descriptor: ExampleDescriptorDto,
    ) : AsyncExample {
        fun withTitle(title: String): InlineExample {
            // If the exchange has no example metadata, requireNotNull throws
            // IllegalArgumentException.
            val metadata = requireNotNull(exchange.example) { "AsyncAPI inline example metadata is missing" }
            // The title becomes the message example's name, and forExchange rebuilds the
            // descriptor from the updated exchange.
            return forExchange(source, exchange.copy(operation = exchange.operation.copy(messageExample = metadata.copy(name = title))))
        }

        companion object {
            fun forExchange(source: SpecWorkspace, exchange: OperationExchange): InlineExample {
                return InlineExample(
                    exchange,
                    source,
                    ExampleDescriptorFactory.createAsyncApiInlineDescriptor(
                        source.specFile,
                        source.specFile.relativizePath(source.baseDir),
                        exchange,
                    ),
                )
            }
        }
    }

    companion object {
        /**
         * Only IDs with a known prefix reach either branch; ExampleId.parse throws for blank or
         * unprefixed IDs.
         */
        fun find(source: SpecWorkspace, id: String): AsyncExample {
            return when (val exampleId = ExampleId.parse(id)) {
                is ExampleId.InlineExampleId -> findInline(source, exampleId)
                is ExampleId.ExternalExampleId -> findExternal(source, exampleId)
            }
        }

        private fun findExternal(source: SpecWorkspace, id: ExampleId.ExternalExampleId): ExternalExample {
            // The sequence is lazy, so descriptors are built only until the first file whose
            // descriptor ID matches.
            return source.exampleFiles.asSequence()
                .map { ExternalExample.forFile(source, it) }
                .firstOrNull { it.descriptor.id == id.id }
                ?: missing()
        }

        private fun findInline(source: SpecWorkspace, id: ExampleId.InlineExampleId): InlineExample {
            return source.mockScope.operations.asSequence()
                .map { InlineExample.forExchange(source, it) }
                .firstOrNull { it.descriptor.id == id.id }
                ?: missing()
        }

        /**
         * Because it returns Nothing, this can serve as the elvis fallback in both finders.
         */
        private fun missing(): Nothing {
            throw ContractException("Example is not available for this specification")
        }
    }
}
