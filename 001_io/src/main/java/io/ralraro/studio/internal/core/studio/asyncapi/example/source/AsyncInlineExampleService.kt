/*
 * Edits AsyncAPI inline message examples held in a workspace session: renaming an example,
 * replacing its per-role payloads, marking every role of listed examples as OptionalPart.Absent,
 * and turning externalised examples into new inline examples. Each entry point first resolves an
 * InlineExampleId or OperationExchange into an AsyncApiInlineExampleContext through
 * AsyncApiExampleResolver. It then checks the incoming example against that context's operationId,
 * role branches and topics, and builds a map from ExchangeRole to OptionalPart. ExampleResolver
 * turns contexts and desired maps into edits, and only the public methods call
 * studioRepository.commit. Any failed step returns its EditResult failure at once, so nothing is
 * committed after a failure.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.asyncapi.example.source.MessageOperation as ExampleRole
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.TextNode
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.fail
import io.ralraro.studio.internal.core.studio.document.edit.ok
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import io.ralraro.studio.internal.core.studio.examples.ExampleConverter
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.AsyncExample
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.ExampleId
import io.ralraro.studio.internal.core.studio.asyncapi.conversion.SpecWorkspace

/**
 * Both resolvers are built from the same session that receives the commits, so lookups and edits
 * work on one workspace.
 */
internal class AsyncInlineExampleService(
    private val studioRepository: WorkspaceSession,
    private val exampleSource: SpecWorkspace,
) {
    /**
     * Converts payload and headers objects into JsonNode trees, both for the $ref check and for
     * OptionalPart.Present.
     */
    private val mapper = ObjectMapper()
    /**
     * The updateExample parameter named example shadows this field, so that method reaches it
     * through this.example.
     */
    private val example = ExampleResolver(studioRepository)
    private val resolver = AsyncApiExampleResolver(studioRepository)

    /**
     * Missing examples are reported before the new name is checked, so a blank name on an unknown
     * id gives NOT_FOUND rather than INVALID_SOURCE.
     */
    fun renameExample(id: ExampleId.InlineExampleId, newName: String): EditResult<ResolvedReferences> {
        val contextResult = resolveExampleSource(id)
        val context = contextResult.ok?: return contextResult.fail()
        val name = getSourceId(context)
        val examplesResult = loadInlineExamples(context, name)
        val examples = examplesResult.ok?: return examplesResult.fail()

        if(newName.isBlank()) {
            return invalidSource("AsyncAPI inline example name must not be blank.")
        }

        // An unchanged name still goes through commit, with an empty edit list instead of a
        // failure.
        if(newName == name) {
            return studioRepository.commit(emptyList())
        }

        // Every role surface is searched for the new name, and a match on any one of them gives
        // CONFLICT.
        val conflictResult = checkExampleNotExists(context, newName)
        conflictResult.ok?: return conflictResult.fail()

        // Contributors that share an exampleTarget produce one ReplaceNode, taken from the first
        // of them. For example, three contributors whose targets are A, A and B yield two edits,
        // each putting a TextNode of newName at that contributor's name node.
        val requests = examples.distinctBy { it.exampleTarget }
            .map { NodeEdit.ReplaceNode(it.name, TextNode(newName)) }

        return studioRepository.commit(requests)
    }

    /**
     * The example must keep its current name and match the selected operation. Branches it leaves
     * null become OptionalPart.Absent in the desired map.
     */
    fun updateExample(id: ExampleId.InlineExampleId, example: ExternalisedExample): EditResult<ResolvedReferences> {
        val contextResult = resolveExampleSource(id)
        val context = contextResult.ok?: return contextResult.fail()
        val name = getSourceId(context)
        val identityResult = checkExampleIdentity(context, name, example)
        identityResult.ok?: return identityResult.fail()

        val desired = buildRolePayloads(context, example)
        val requestsResult = this.example.resolveExamples(context, name, desired)
        val requests = requestsResult.ok?: return requestsResult.fail()

        return studioRepository.commit(requests)
    }

    /**
     * Every id must resolve to a context with at least one contributor. Each resulting request
     * keeps the current example name and sets every role to OptionalPart.Absent, and all of them
     * go to one commit.
     */
    fun saveExamples(
        ids: List<ExampleId.InlineExampleId>,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> {
        // An empty id list is treated as not found, not as an empty commit.
        if (ids.isEmpty()) {
            return notFound("Current source does not contain the requested inline examples.")
        }

        // If the combined result has no ok value, its failure is returned and no request is built.
        val contextsResult = ids.map { id -> resolveSource(id) }.combine()
        val contexts = contextsResult.ok?: return contextsResult.fail()

        val requests = contexts.map { context ->
            toReconciliationRequest(context)
        }

        val resolvedResult = example.resolveRequests(requests)
        val resolved = resolvedResult.ok?: return resolvedResult.fail()

        return studioRepository.commit(resolved, physicalMutations)
    }

    /**
     * Validates and prepares an import but does not commit; saveExampleFiles uses the returned
     * request. The name check runs on the sanitized name. There is no identity check here, and
     * null branches become OptionalPart.Ignore instead of Absent.
     */
    fun createExampleFile(
        exampleName: String,
        exchange: OperationExchange,
        example: ExternalisedExample,
    ): EditResult<AsyncApiInlineExampleCreateRequest> {
        val normalizedName = ExampleConverter.sanitizeFileName(exampleName)
        if (normalizedName.isBlank()) {
            return invalidSource("AsyncAPI inline example file name must not be blank.")
        }

        val contextResult = resolver.collectExchanges(exampleSource, exchange)
        val context = contextResult.ok ?: return contextResult.fail()
        val operationIdResult = checkOperationId(context, example)
        operationIdResult.ok ?: return operationIdResult.fail()

        return EditResult.Success(
            AsyncApiInlineExampleCreateRequest(
                exampleName = normalizedName,
                context = context,
                desired = buildRolePayloads(context, example, OptionalPart.Ignore),
            ),
        )
    }

    /**
     * Runs the single-request path: prepare with createExampleFile, then save with
     * saveExampleFiles.
     */
    fun updateExampleFile(
        exampleName: String,
        exchange: OperationExchange,
        example: ExternalisedExample,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> {
        val requestResult = createExampleFile(exampleName, exchange, example)
        val request = requestResult.ok ?: return requestResult.fail()
        return saveExampleFiles(listOf(request), physicalMutations)
    }

    /**
     * First collects the names already used on each target message across all requests. Then it
     * reserves one final name per request and resolves every request together for a single commit.
     */
    fun saveExampleFiles(
        requests: List<AsyncApiInlineExampleCreateRequest>,
        physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
    ): EditResult<ResolvedReferences> {
        if (requests.isEmpty()) {
            return notFound("Current source does not contain importable examples.")
        }

        // Example names already assigned to each target message, used when reserving the new names.
        val targetExamplesByMessage = linkedMapOf<ExampleKey, MutableSet<String>>()
        // A failed name lookup for any role of any request aborts the whole batch before any name
        // is reserved.
        requests.forEach { request ->
            request.context.roles.forEach { role ->
                val keysResult = role.surface.collectExampleNames(studioRepository)
                val keys = keysResult.ok ?: return keysResult.fail()
                keys.forEach { (key, names) ->
                    targetExamplesByMessage.getOrPut(key) { linkedSetOf() }.addAll(names)
                }
            }
        }

        val reconciliationRequests = requests.map { request ->
            val forbiddenNames = request.context.roles.map { role -> role.surface.insertionTarget.target }.toSet()
            val exampleName =
                ExampleConverter.reserveNameAcross(
                    name = request.exampleName,
                    targets = forbiddenNames,
                    index = targetExamplesByMessage,
                )
            AsyncApiReconciliationRequest(
                context = request.context,
                exampleName = exampleName,
                desired = request.desired,
            )
        }
        // All reconciliation requests are resolved in one call, and the result is committed
        // together with the planned physical mutations.
        val resolvedResult = example.resolveRequests(reconciliationRequests)
        val resolved = resolvedResult.ok
            ?: return resolvedResult.fail()
        return studioRepository.commit(resolved, physicalMutations)
    }

    /**
     * Checks that the example has contributors but discards them, returning only the context.
     */
    private fun resolveSource(id: ExampleId.InlineExampleId): EditResult<AsyncApiInlineExampleContext> {
        val contextResult = resolveExampleSource(id)
        val context = contextResult.ok?: return contextResult.fail()
        val name = getSourceId(context)

        val examplesResult = loadInlineExamples(context, name)
        examplesResult.ok?: return examplesResult.fail()

        return EditResult.Success(context)
    }

    /**
     * Keeps the current example name and maps every role to OptionalPart.Absent. If two roles
     * share role.role, associate keeps the last entry.
     */
    private fun toReconciliationRequest(
        context: AsyncApiInlineExampleContext,
    ): AsyncApiReconciliationRequest {
        val requestName = getSourceId(context)
        return AsyncApiReconciliationRequest(
            context = context,
            exampleName = requestName,
            desired = context.roles.associate { role -> role.role to OptionalPart.Absent },
        )
    }

    /**
     * Only the name is compared here. The operation, $ref and topic rules are shared with
     * checkOperationId.
     */
    private fun checkExampleIdentity(
        context: AsyncApiInlineExampleContext,
        name: String,
        example: ExternalisedExample,
    ): EditResult<Unit> {
        if (example.name != name) {
            return invalidSource("AsyncAPI inline example identity cannot be changed by Update.")
        }
        return checkOperationAndRoles(
            context = context,
            example = example,
            operationMessage = "The edited AsyncAPI example operationId no longer matches the selected operation exchange.",
        )
    }

    private fun checkOperationId(
        context: AsyncApiInlineExampleContext,
        example: ExternalisedExample,
    ): EditResult<Unit> {
        return checkOperationAndRoles(
            context = context,
            example = example,
            operationMessage = "The AsyncAPI example operationId does not match the selected operation exchange.",
        )
    }

    /**
     * Checks run in this order: operationId, document references in payloads and headers, then the
     * topic of each present branch. The first failure is returned.
     */
    private fun checkOperationAndRoles(
        context: AsyncApiInlineExampleContext,
        example: ExternalisedExample,
        operationMessage: String,
    ): EditResult<Unit> {
        // A null or blank operationId is not checked. For example, "" passes, while "opA" against
        // a context operation "opB" fails with the caller's message.
        if (!example.operationId.isNullOrBlank() && example.operationId != context.exchange.operation.operationId) {
            return invalidSource(operationMessage)
        }
        val referencesResult = validateDocumentReferences(example)
        referencesResult.ok ?: return referencesResult.fail()
        // Branches are checked in receive, send, retry, dlq order, and only those present in the
        // example.
        collectRoleTopics(example).forEach { roleTopic ->
            val (branchKey, topic) = roleTopic
            val topicResult = checkRoleTopic(
                context = context,
                branchKey = branchKey,
                topic = topic,
            )
            topicResult.ok ?: return topicResult.fail()
        }

        return EditResult.Success(Unit)
    }

    /**
     * A branch must map to at least one role through editedBranchKey. Every role mapped to it must
     * have exactly the branch's topic, compared with plain string equality.
     */
    private fun checkRoleTopic(
        context: AsyncApiInlineExampleContext,
        branchKey: ExampleRole,
        topic: String,
    ): EditResult<Unit> {
        val roles = context.roles.filter { role -> role.editedBranchKey == branchKey }
        if (roles.isEmpty()) {
            return invalidSource(
                "The edited AsyncAPI example contains unavailable role branch '${branchKey.wireName}'.",
            )
        }

        roles.forEach { role ->
            val operation = role.operation
            if (topic != operation.topic) {
                return invalidSource(
                    """
                    The edited AsyncAPI example topic for role ${role.role.name} no longer matches '${operation.topic}'.
                    """.trimIndent(),
                )
            }
        }

        return EditResult.Success(Unit)
    }

    /**
     * absentPayload is what a missing branch becomes. Update and reconciliation paths use Absent,
     * while createExampleFile passes Ignore.
     */
    private fun buildRolePayloads(
        context: AsyncApiInlineExampleContext,
        example: ExternalisedExample,
        absentPayload: OptionalPart = OptionalPart.Absent
    ): Map<ExchangeRole, OptionalPart> {
        // The example branch is chosen by it.editedBranchKey, but the map key is it.role. If two
        // roles share it.role, associate keeps the last one.
        return context.roles.associate {
            val message = when (it.editedBranchKey) {
                ExampleRole.RECEIVE -> example.receive
                    .toPayloadBody(absentPayload)
                ExampleRole.SEND -> example.send
                    .toPayloadBody(absentPayload)
                ExampleRole.RETRY -> example.retry
                    .toPayloadBody(absentPayload)
                ExampleRole.DLQ -> example.dlq
                    .toPayloadBody(absentPayload)
            }
            it.role to message
        }
    }

    /**
     * A null branch yields the caller's absentPayload. Otherwise payload and headers are both
     * converted to trees, even when the headers are empty.
     */
    private fun ExternalisedExamplePayload?.toPayloadBody(absentPayload: OptionalPart = OptionalPart.Absent): OptionalPart {
        if (this == null) {
            return absentPayload
        }

        return OptionalPart.Present(
            payload = mapper.valueToTree(payload),
            headers = mapper.valueToTree(headers),
        )
    }

    /**
     * Pairs each present branch with its topic. A null branch adds no pair, so it is not
     * topic-checked.
     */
    private fun collectRoleTopics(example: ExternalisedExample): List<Pair<ExampleRole, String>> {
        return listOfNotNull(
            example.receive?.let { ExampleRole.RECEIVE to it.topic },
            example.send?.let { ExampleRole.SEND to it.topic },
            example.retry?.let { ExampleRole.RETRY to it.topic },
            example.dlq?.let { ExampleRole.DLQ to it.topic },
        )
    }

    /**
     * Fails with UNSUPPORTED_SOURCE if the payload or the headers of any present branch is exactly
     * a document reference. Payload is checked before headers within each branch.
     */
    private fun validateDocumentReferences(example: ExternalisedExample): EditResult<Unit> {
        val payloads = listOfNotNull(
            example.receive?.let { ExampleRole.RECEIVE to it },
            example.send?.let { ExampleRole.SEND to it },
            example.retry?.let { ExampleRole.RETRY to it },
            example.dlq?.let { ExampleRole.DLQ to it },
        )

        payloads.forEach { (branchKey, exampleMessage) ->
            val payload = mapper.valueToTree<JsonNode>(exampleMessage.payload)
            if (payload.isDocumentReference()) {
                return unsupportedSource(
                    "AsyncAPI inline example update cannot preserve a document reference in the ${branchKey.wireName} payload.",
                )
            }

            val headers = mapper.valueToTree<JsonNode>(exampleMessage.headers)
            if (headers.isDocumentReference()) {
                return unsupportedSource(
                    "AsyncAPI inline example update cannot preserve a document reference in the ${branchKey.wireName} headers.",
                )
            }
        }

        return EditResult.Success(Unit)
    }

    private fun JsonNode.isDocumentReference(): Boolean {
        // Matches only an object whose single field is a textual $ref. For example, {"$ref":
        // "a.json"} matches, {"$ref": "a.json", "x": 1} does not because its size is 2, and
        // {"$ref": 5} does not because the value is not textual.
        return isObject && size() == 1 && get("\$ref")?.isTextual == true
    }

    /**
     * Only ContractException and IllegalArgumentException are mapped, to NOT_FOUND and
     * INVALID_SOURCE, each keeping the exception message when there is one. Other exceptions
     * propagate to the caller.
     */
    private fun resolveExampleSource(
        id: ExampleId.InlineExampleId
    ): EditResult<AsyncApiInlineExampleContext> {
        return try {
            // A found example that is not an InlineExample is reported as not found instead of
            // being resolved.
            when (val example = AsyncExample.find(exampleSource, id.id)) {
                is AsyncExample.InlineExample -> resolver.collectExchanges(exampleSource, example.exchange)
                else -> notFound("Example '${id.id}' is not an AsyncAPI inline example.")
            }
        } catch (throwable: ContractException) {
            throwable.message
                ?.let { notFound(it) }
                ?: notFound("Inline example is not available for this specification.")
        } catch (throwable: IllegalArgumentException) {
            throwable.message
                ?.let { invalidSource(it) }
                ?: invalidSource("AsyncAPI inline example source metadata is invalid.")
        }
    }

    /**
     * Falls back to an empty string when the exchange has no example or the example has no name.
     */
    private fun getSourceId(context: AsyncApiInlineExampleContext): String {
        return context.exchange.example?.name?: ""
    }

    /**
     * An empty contributor list is turned into NOT_FOUND, so callers can rely on at least one
     * contributor.
     */
    private fun loadInlineExamples(
        context: AsyncApiInlineExampleContext,
        name: String,
    ): EditResult<List<AsyncApiNamedExampleContributor>> {
        val examplesResult = example.collectMessages(context, name)
        val examples = examplesResult.ok?: return examplesResult.fail()
        if (examples.isEmpty()) {
            return notFound("Current source does not contain inline example '$name'.")
        }
        return EditResult.Success(examples)
    }

    private fun checkExampleNotExists(context: AsyncApiInlineExampleContext, newName: String): EditResult<Unit> {
        context.roles.forEach {
            val examplesResult = it.surface.findMatches(studioRepository, newName)
            val examples = examplesResult.ok?: return examplesResult.fail()
            if (examples.isNotEmpty()) {
                return conflict("AsyncAPI message example '$newName' already exists.")
            }
        }
        return EditResult.Success(Unit)
    }

    /**
     * These helpers are generic in T so any method can return them directly, whatever its success
     * type, with a fixed ErrorCode for each.
     */
    private fun <T> invalidSource(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.INVALID_SOURCE, message)

    private fun <T> notFound(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.NOT_FOUND, message)

    private fun <T> conflict(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.CONFLICT, message)

    private fun <T> unsupportedSource(message: String): EditResult<T> =
        EditResult.failure(ErrorCode.UNSUPPORTED_SOURCE, message)
}
