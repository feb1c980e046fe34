/*
 * Finds the examples attached to each message in an AsyncAPI operation exchange and records where
 * new examples could be inserted. collectExchanges splits the exchange into roles, resolves each
 * role's message through resolveExamples, and combines the per-role results into one
 * AsyncApiInlineExampleContext. resolveExamples opens the spec file through the shared
 * WorkspaceSession and chooses the v2 or v3 pointer layout from the loaded spec version. Both
 * layouts pass the resolved message node to examplesFromNode, which builds the surface.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.async.internal.bindings.AsyncApiVersion
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.SpecWorkspace
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map
import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

internal class AsyncApiExampleResolver(
    private val source: WorkspaceSession,
) {
    /**
     * Roles are resolved in the order built by buildRoles, and each role's branch key is carried
     * into the result as editedBranchKey.
     */
    fun collectExchanges(
        spec: SpecWorkspace,
        exchange: OperationExchange,
    ): EditResult<AsyncApiInlineExampleContext> =
        buildRoles(exchange).map { role ->
            resolveExamples(spec, role.operation)
                .map { source ->
                    AsyncApiRoleSource(
                        operation = role.operation,
                        role = role.role,
                        editedBranchKey = role.branchKey,
                        surface = source,
                    )
                }
        }.combine().map {
            AsyncApiInlineExampleContext(
                exchange = exchange,
                roles = it,
            )
        }

    fun resolveExamples(
        spec: SpecWorkspace,
        operation: Operation,
    ): EditResult<AsyncApiExampleSourceSurface> =
        source.openDocument(spec.specFile.toPath()).flatMap { document ->
            when (spec.loadedSpec.version) {
                AsyncApiVersion.V2 -> resolveV2Message(document, operation)
                AsyncApiVersion.V3 -> resolveV3Message(document, operation)
            }
        }

    private fun resolveV2Message(
        document: SourceDocument,
        operation: Operation,
    ): EditResult<AsyncApiExampleSourceSurface> {
        // A RECEIVE operation reads the channel's publish entry and any other action reads
        // subscribe, so receiving on channel orders resolves /channels/orders/publish/message.
        val selector = if (operation.action == Action.RECEIVE) "publish" else "subscribe"
        return source.planForPointer(
            document,
            pointerOf("channels", operation.channel.name, selector, "message"),
        ).flatMap(::examplesFromNode)
    }

    private fun resolveV3Message(
        document: SourceDocument,
        operation: Operation,
    ): EditResult<AsyncApiExampleSourceSurface> {
        // A v3 operation without channelMessageId fails with INVALID_SOURCE before any pointer is
        // built.
        val messageId = operation.channelMessageId ?: return EditResult.factory.failure(
            ErrorCode.INVALID_SOURCE,
            "The v3 operation does not identify its channel message source",
        )
        // For channel orders and message id created, this resolves
        // /channels/orders/messages/created.
        return source.planForPointer(
            document,
            pointerOf("channels", operation.channel.name, "messages", messageId),
        ).flatMap(::examplesFromNode)
    }

    /**
     * A message with no examples key still succeeds, with a null examples pointer. When the key
     * exists, its value is planned in the message's reference context, and the resulting node
     * becomes the examples pointer.
     */
    private fun examplesFromNode(resolved: ResolvedDocumentNode): EditResult<AsyncApiExampleSourceSurface> =
        resolved.node.document.findMappingEntry(resolved.node, "examples").flatMap { pointer ->
            if (pointer == null) {
                return@flatMap EditResult.Success(createExample(resolved, null))
            }
            source.buildPlan(pointer, resolved.referenceContext).map { example ->
                createExample(resolved, example.node)
            }
        }

    /**
     * The same nullable pointer serves as the examples location and as the insertion sequence, so
     * a null value makes the insertion target fall back to the message mapping plus the examples
     * key.
     */
    private fun createExample(
        resolved: ResolvedDocumentNode,
        pointer: DocumentPointer?,
    ): AsyncApiExampleSourceSurface =
        AsyncApiExampleSourceSurface(
            examples = pointer,
            message = resolved,
            insertionTarget = AsyncApiInsertionTarget(pointer, resolved.node, "examples"),
        )

    private data class AsyncApiExchangeRoleSource(
        val role: ExchangeRole,
        val operation: Operation,
        val branchKey: MessageOperation,
    )

    /**
     * The primary role is always present. The reply, retry and DLQ roles are dropped when absent,
     * including a retry or DLQ entry whose inner operation is null.
     */
    private fun buildRoles(exchange: OperationExchange): List<AsyncApiExchangeRoleSource> {
        val primary = exchange.operation
        return listOfNotNull(
            AsyncApiExchangeRoleSource(ExchangeRole.PRIMARY, primary, branchFor(primary)),
            exchange.replyOperation?.let {
                AsyncApiExchangeRoleSource(ExchangeRole.REPLY, it, MessageOperation.SEND)
            },
            exchange.retryOperation?.operation?.let {
                AsyncApiExchangeRoleSource(ExchangeRole.RETRY, it, MessageOperation.RETRY)
            },
            exchange.dlqOperation?.operation?.let {
                AsyncApiExchangeRoleSource(ExchangeRole.DLQ, it, MessageOperation.DLQ)
            },
        )
    }

    /**
     * This uses the same RECEIVE test as the v2 selector, so the primary branch key matches the
     * message direction.
     */
    private fun branchFor(operation: Operation): MessageOperation =
        if (operation.action == Action.RECEIVE) MessageOperation.RECEIVE else MessageOperation.SEND

    /**
     * The pointer is built from an empty pointer by appending each segment as a property, in the
     * order given.
     */
    private fun pointerOf(vararg segments: String): JsonPointer =
        segments.fold(JsonPointer.empty()) { pointer, segment ->
            pointer.appendProperty(segment)
        }

}
