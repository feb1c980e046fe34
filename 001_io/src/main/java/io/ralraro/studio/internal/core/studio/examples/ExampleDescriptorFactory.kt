/*
 * Builds descriptors for OpenAPI and AsyncAPI examples, either stored in external files or written
 * inline in a spec. Each descriptor gets a stable id and a fixed set of allowed actions. The
 * public creators pick the action set and id builder for their kind; both external creators go
 * through createExternalDescriptor, which checks the display location and attaches issues as
 * reasons. Every id is a kind prefix (declared next to the validation helpers) plus the first 24
 * hex characters of a SHA-256 over NUL-joined fields that use canonical paths, so the same inputs
 * always give the same id.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.async.internal.execution.operation.Operation as ExchangeOperation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.Issue
import io.ralraro.core.NamedStub
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.studio.internal.core.studio.dto.ExampleOriginDto
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object ExampleDescriptorFactory {
    /**
     * OpenAPI external examples allow PARTIALIZE but not EXPORT; IMPORT is added per call only
     * when the example is importable.
     */
    private val openApiExternalActions: Set<ExampleActionDto> = setOf(
        ExampleActionDto.VIEW,
        ExampleActionDto.VALIDATE,
        ExampleActionDto.UPDATE,
        ExampleActionDto.DELETE,
        ExampleActionDto.RENAME,
        ExampleActionDto.FIX,
        ExampleActionDto.PARTIALIZE,
    )

    /**
     * OpenAPI inline examples allow EXPORT instead of PARTIALIZE and never get IMPORT.
     */
    private val openApiInlineActions: Set<ExampleActionDto> = setOf(
        ExampleActionDto.VIEW,
        ExampleActionDto.VALIDATE,
        ExampleActionDto.UPDATE,
        ExampleActionDto.FIX,
        ExampleActionDto.DELETE,
        ExampleActionDto.RENAME,
        ExampleActionDto.EXPORT,
    )

    /**
     * AsyncAPI external examples have no FIX, PARTIALIZE or EXPORT.
     */
    private val asyncApiExternalActions: Set<ExampleActionDto> = setOf(
        ExampleActionDto.VIEW,
        ExampleActionDto.VALIDATE,
        ExampleActionDto.UPDATE,
        ExampleActionDto.DELETE,
        ExampleActionDto.RENAME,
    )

    /**
     * AsyncAPI inline examples allow the same actions as AsyncAPI external ones, plus EXPORT.
     */
    private val asyncApiInlineActions: Set<ExampleActionDto> = setOf(
        ExampleActionDto.VIEW,
        ExampleActionDto.VALIDATE,
        ExampleActionDto.UPDATE,
        ExampleActionDto.DELETE,
        ExampleActionDto.RENAME,
        ExampleActionDto.EXPORT,
    )

    /**
     * The id is hashed from the kind "openapi", the canonical spec path and the canonical context
     * directory. The issues map becomes the descriptor's reasons. A blank displayLocation throws
     * IllegalArgumentException.
     */
    fun createOpenApiExternalDescriptor(
        name: String,
        specFile: File,
        contextDir: File,
        displayLocation: String,
        importable: Boolean = false,
        issues: Map<ExampleActionDto, List<Issue>> = emptyMap(),
    ): ExampleDescriptorDto =
        createExternalDescriptor(
            name = name,
            kind = "openapi",
            prefix = openApiExternalPrefix,
            specFile = specFile,
            contextDir = contextDir,
            displayLocation = displayLocation,
            actions = openApiExternalActions.withAction(ExampleActionDto.IMPORT, importable),
            issues = issues,
        )

    /**
     * Because the hashed kind is "asyncapi", the same spec and context pair yields a different
     * hash here than in the OpenAPI creator, besides the different prefix.
     */
    fun createAsyncApiExternalDescriptor(
        name: String,
        specFile: File,
        contextDir: File,
        displayLocation: String,
        importable: Boolean = false,
        issues: Map<ExampleActionDto, List<Issue>> = emptyMap(),
    ): ExampleDescriptorDto =
        createExternalDescriptor(
            name = name,
            kind = "asyncapi",
            prefix = asyncApiExternalPrefix,
            specFile = specFile,
            contextDir = contextDir,
            displayLocation = displayLocation,
            actions = asyncApiExternalActions.withAction(ExampleActionDto.IMPORT, importable),
            issues = issues,
        )

    /**
     * Inline descriptors carry no reasons. A stub whose source is null makes the id builder throw
     * IllegalArgumentException.
     */
    fun createOpenApiInlineDescriptor(
        file: File,
        stub: NamedStub,
        displayLocation: String,
    ): ExampleDescriptorDto {
        val exampleName = stub.name
        val id = buildOpenApiInlineId(file, stub)
        return ExampleDescriptorDto(
            id = id,
            name = exampleName,
            origin = ExampleOriginDto.INLINE,
            displayLocation = displayLocation,
            actions = openApiInlineActions,
        )
    }

    fun createAsyncApiInlineDescriptor(
        file: File,
        displayLocation: String,
        exchange: OperationExchange,
    ): ExampleDescriptorDto {
        // The id is built first, so a missing exchange.example fails inside buildAsyncApiInlineId
        // with the same message before the name lookup below runs.
        val id = buildAsyncApiInlineId(file, exchange)
        return ExampleDescriptorDto(
            id = id,
            name = requireNotNull(exchange.example) { "AsyncAPI inline example metadata is missing" }.name,
            origin = ExampleOriginDto.INLINE,
            displayLocation = displayLocation,
            actions = asyncApiInlineActions,
        )
    }

    private fun createExternalDescriptor(
        name: String,
        kind: String,
        prefix: String,
        specFile: File,
        contextDir: File,
        displayLocation: String,
        actions: Set<ExampleActionDto>,
        issues: Map<ExampleActionDto, List<Issue>> = emptyMap(),
    ): ExampleDescriptorDto {
        // Whitespace-only strings count as blank and are rejected too.
        require(displayLocation.isNotBlank()) { "Example display location must not be blank" }
        return ExampleDescriptorDto(
            id = buildExternalId(kind, prefix, contextDir, specFile),
            name = name,
            origin = ExampleOriginDto.EXTERNAL,
            displayLocation = displayLocation,
            actions = actions,
            reasons = issues,
        )
    }

    /**
     * Set plus element returns a new set, so the shared constant sets above are never changed;
     * when disabled, the same set is returned.
     */
    private fun Set<ExampleActionDto>.withAction(action: ExampleActionDto, enabled: Boolean): Set<ExampleActionDto> {
        return if (enabled) this + action else this
    }

    private fun buildExternalId(kind: String, prefix: String, contextDir: File, specFile: File): String {
        // canonicalPath resolves "." and ".." (and links where the platform follows them), so
        // different spellings of one path hash alike; it can throw IOException.
        val canonicalSpec = specFile.canonicalPath
        val canonicalContext = contextDir.canonicalPath
        // The NUL separator keeps field boundaries distinct, so ("ab", "c") and ("a", "bc") do not
        // join to the same string.
        val rawId = listOf(kind, canonicalSpec, canonicalContext).joinToString("\u0000")
        // 24 hex characters are the first 12 digest bytes, giving, for example,
        // "openapi-external:" followed by 24 lowercase hex digits.
        return "$prefix${sha256Hex(rawId).take(24)}"
    }

    private fun buildOpenApiInlineId(file: File, stub: NamedStub): String {
        val source = requireNotNull(stub.source) { "OpenAPI inline example source metadata is missing" }
        val name = stub.name
        val canonicalFile = file.canonicalPath
        // The field order is name, operation pointer, canonical file, request variant pointer,
        // then response variant pointer; reordering them changes every existing id.
        val rawId = listOf(
            name,
            source.operationPointer,
            canonicalFile,
            source.requestVariantPointer,
            source.responseVariantPointer,
        ).joinToString("\u0000")
        return "${openApiInlinePrefix}${sha256Hex(rawId).take(24)}"
    }

    private fun buildAsyncApiInlineId(file: File, exchange: OperationExchange): String {
        // Sorting makes the id independent of the order of exchange.operations. Each later key
        // only breaks ties left by the earlier ones, and a null channel message id sorts as the
        // empty string.
        val sortedOperations = exchange.operations
            .sortedWith(compareBy<ExchangeOperation>({ it.name }, { it.operationId }, { it.action.name }, { it.channel.name }, { it.channel.address }, { it.messagePattern.name }, { it.channelMessageId ?: "" }))
        val canonicalFile = file.canonicalPath
        val exampleName = requireNotNull(exchange.example) { "AsyncAPI inline example metadata is missing" }.name
        // Only the channel message id is skipped when absent; every other field is always part of the id
        val details = listOf<Any?>(canonicalFile, exampleName) + sortedOperations
            .flatMap { operation ->
                listOf<Any?>(
                    operation.name,
                    operation.operationId,
                    operation.action.name,
                    operation.channel.name,
                    operation.channel.address,
                    operation.messagePattern.name,
                ) + listOfNotNull(operation.channelMessageId)
            }
        val rawId = details.joinToString("\u0000")
        return "${asyncApiInlinePrefix}${sha256Hex(rawId).take(24)}"
    }

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        // For a Byte argument, "%02x" prints the unsigned value in two lowercase digits, so a
        // 32-byte digest always becomes 64 characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
