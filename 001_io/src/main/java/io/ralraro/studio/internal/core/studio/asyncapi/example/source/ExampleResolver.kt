/*
 * Turns requested per-role example states into a list of document edits for AsyncAPI message
 * examples. resolveRequests first matches each role to at most one existing example item. It
 * groups the matched items by physical target to decide on removal, or expands them into payload
 * and headers children. It then compares those children with the stored JSON to emit inserts or
 * replacements. Roles with no existing item are grouped by insertion target and example name, and
 * become new example entries. Roles that share a physical target must agree, or the chain yields a
 * CONFLICT failure.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.LookupKey
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.EditResult as Result
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map

/**
 * schemaSource is used both to find matching examples on a role's surface and to map a node to its
 * physical location through buildPlan.
 */
internal class ExampleResolver(private val schemaSource: WorkspaceSession) {
    private val mapper = ObjectMapper()

    fun resolveExamples(
        context: AsyncApiInlineExampleContext,
        exampleName: String,
        items: Map<ExchangeRole, OptionalPart>
    ): Result<List<NodeEdit>> = resolveRequests(listOf(AsyncApiReconciliationRequest(context, exampleName, items)))

    /**
     * Each stage runs inside the previous stage's flatMap or map, so it works on that stage's
     * value. The edits are concatenated in a fixed order: removals of existing items, then child
     * value edits, then newly added items.
     */
    fun resolveRequests(requests: List<AsyncApiReconciliationRequest>): Result<List<NodeEdit>> =
        selectItems(requests).flatMap { items ->
        groupByTarget(items).flatMap { reconciliation ->
        collectExamples(reconciliation.childCandidates).flatMap { examples ->
        collectUnresolved(items).map { unresolved ->
            reconciliation.itemChanges +
                examples +
                unresolved
        } } } }

    /**
     * Unlike resolveRequests, this only gathers the existing contributors. distinctBy on
     * itemTarget keeps one contributor when several roles resolve to the same physical item.
     */
    fun collectMessages(
        context: AsyncApiInlineExampleContext,
        exampleName: String
    ): Result<List<AsyncApiNamedExampleContributor>> = context.roles
        .map { role -> resolveMessageExample(role, exampleName) }
        .combine()
        .map { examples -> examples.flatten().distinctBy { it.itemTarget } }

    private fun resolveMessageExample(
        role: AsyncApiRoleSource,
        exampleName: String
    ): Result<List<AsyncApiNamedExampleContributor>> = when (val result = role.surface.findMatches(schemaSource, exampleName)) {
        is Result.Success -> if (result.value.size > 1) {
        // More than one match for a single role cannot be mapped to one item, so it is reported as
        // a conflict and not guessed.
        conflict(
            ("\n                AsyncAPI message example '$exampleName' is ambiguous at " +
            role.surface.message.node.pointer +
            ".\n                ").trimIndent()
        ) } else {
            Result.Success(result.value)
        }
        is Result.Failure -> result
    }

    /**
     * Yields one candidate per (request, role) pair, in request order then role order.
     */
    private fun selectItems(requests: List<AsyncApiReconciliationRequest>): Result<List<RoleCandidate>> =
        requests.flatMap { request -> request.context.roles.map { selectItem(request, it) } }.combine()

    private fun selectItem(request: AsyncApiReconciliationRequest, role: AsyncApiRoleSource): Result<RoleCandidate> =
        when (val result = role.surface.findMatches(schemaSource, request.exampleName)) {
            is Result.Success ->
                if (result.value.size > 1) {
                    conflict(
                        ("\n                AsyncAPI example '${request.exampleName}' has duplicate " +
                        "selected items for role ${role.role.name} at " +
                        "${role.surface.message.node.pointer}.\n                ").trimIndent()
                    )
                } else {
                    // With zero matches, contributor is null, which routes the candidate to
                    // collectUnresolved. A role that the request does not mention defaults to
                    // Ignore.
                    Result.Success(
                        RoleCandidate(
                            exampleName = request.exampleName,
                            roleSource = role,
                            contributor = result.value.singleOrNull(),
                            desired = request.desired[role.role] ?: OptionalPart.Ignore
                        )
                    )
                }
            is Result.Failure -> result
        }

    /**
     * Only candidates with an existing contributor take part. Grouping by itemTarget makes roles
     * that share one physical item decide its fate together.
     */
    private fun groupByTarget(items: List<RoleCandidate>): Result<ExistingItemReconciliation> =
        items
            .mapNotNull { item -> item.contributor?.let { ExistingItem(item, it) } }
            .groupBy { it.contributor.itemTarget }
            .map { (target, group) -> resolveGroup(target, group) }
            .combine()
            .map { reconciliations ->
                ExistingItemReconciliation(
                    itemChanges = reconciliations.flatMap { it.itemChanges },
                    childCandidates = reconciliations.flatMap { it.childCandidates }
                )
            }

    /**
     * Decision per shared item. For example, [Absent, Absent] gives one removal, [Ignore, Ignore]
     * gives nothing, [Ignore, Present] or [Present, Absent] is a conflict, and [Present, Present]
     * expands into children. The two all-checks must come before the any-checks, or uniform groups
     * would be reported as mixed.
     */
    private fun resolveGroup(target: ExampleKey, items: List<ExistingItem>): Result<ExistingItemReconciliation> {
        val desired = items.map { it.candidate.desired }
        return when {
            desired.all { it is OptionalPart.Ignore } ->
                Result.Success(ExistingItemReconciliation.EMPTY)
            desired.all { it is OptionalPart.Absent } ->
                Result.Success(
                    ExistingItemReconciliation(
                        itemChanges = listOf(
                            NodeEdit.RemoveSequenceItem(
                                item = items.first().contributor.item,
                                removeParentIfEmpty = true
                            )
                        ),
                        childCandidates = emptyList()
                    )
                )
            desired.any { it is OptionalPart.Ignore } ->
                conflict(conflictMessage(
                    items.map { it.candidate },
                    target,
                    "Ignore mixed with another item state"
                ))
            desired.any { it is OptionalPart.Absent } ->
                conflict(conflictMessage(items.map { it.candidate }, target, "Present mixed with Absent"))
            else -> expandRoles(items).map {
                ExistingItemReconciliation(itemChanges = emptyList(), childCandidates = it)
            }
        }
    }

    /**
     * Each existing item expands into one child per PartSelector entry, which means payload and
     * headers.
     */
    private fun expandRoles(items: List<ExistingItem>): Result<List<ResolvedChild>> =
        items.flatMap { item -> PartSelector.entries.map { expandRole(item, it) } }.combine()

    /**
     * The key is looked up under the item's start node first and then under the example node. The
     * node found is mapped to its physical location using the example's referenceContext. When no
     * node exists, the target key is the example node plus the wire name, so missing children of
     * the same example still group together. finalOwner is where a missing entry will be inserted.
     */
    private fun expandRole(item: ExistingItem, role: PartSelector): Result<ResolvedChild> {
        val candidate = item.contributor
        return candidate.item.start.document.findMappingEntry(candidate.item.start, role.wireName).flatMap { owner ->
        val effectiveNode = when (owner) {
            null -> candidate.example.node.document.findMappingEntry(candidate.example.node, role.wireName)
            else -> Result.Success(owner)
        }
        effectiveNode.flatMap { effective ->
            findPhysicalTarget(effective, candidate.example.referenceContext).map { physical ->
                ResolvedChild(
                    candidate = item.candidate,
                    key = role,
                    finalOwner = candidate.example.node,
                    effectiveNode = physical,
                    effectiveTarget = physical?.let(ExampleKey::fromNode)
                        ?: ExampleKey.fromNodeWithSuffix(candidate.example.node, role.wireName)
                )
            }
        } } }

    /**
     * Children that resolve to the same physical node, for example through a shared reference,
     * must request the same value.
     */
    private fun collectExamples(items: List<ResolvedChild>): Result<List<NodeEdit>> =
        items.groupBy { it.effectiveTarget }
            .map { (target, group) -> resolveTargetValues(target, group) }
            .combine()
            .map { edits -> edits.flatten() }

    /**
     * Every candidate here is Present, so section cannot throw. If the first child has no node, a
     * mapping entry is inserted, with a missing value written as JSON null. Otherwise the stored
     * JSON is read and replaced only when it differs. Stored {"a":1} against a desired {"a":1}
     * yields no edit.
     */
    private fun resolveTargetValues(target: ExampleKey, items: List<ResolvedChild>): Result<List<NodeEdit>> {
        val values = items.map { it.candidate.desired.section(it.key) }
        return requireSingleValue(values) {
            conflictMessage(
                items.map { it.candidate },
                target,
                "${items.first().key.wireName} values differ: ${values.map { it.toString() }}"
            )
        }.flatMap { value ->
            val first = items.first()
            val effective = first.effectiveNode
                ?: return@flatMap Result.Success(
                    listOf<NodeEdit>(NodeEdit.InsertMappingEntry(first.finalOwner, first.key.wireName, value ?: mapper.nullNode()))
                )
            // Only emit a replacement when the stored value differs from the resolved one
            effective.document.toJson(effective).flatMap { existing ->
                if (sameJsonAs(existing, value)) {
                    Result.Success(emptyList<NodeEdit>())
                } else {
                    Result.Success(listOf<NodeEdit>(NodeEdit.ReplaceNode(effective, value ?: mapper.nullNode())))
                }
            }
        }
    }

    /**
     * Candidates with no existing item are grouped by the place where a new item would be added.
     */
    private fun collectUnresolved(items: List<RoleCandidate>): Result<List<NodeEdit>> =
        items
            .filter { it.contributor == null }
            .groupBy { it.roleSource.surface.insertionTarget.target }
            .map { (target, group) -> resolveByName(target, group) }
            .combine()
            .map { values -> values.flatten() }

    /**
     * Within one insertion target, each example name resolves to one value. A null value means
     * nothing to add. If no name has a value, no edit is produced.
     */
    private fun resolveByName(
        target: ExampleKey,
        items: List<RoleCandidate>
    ): Result<List<NodeEdit>> = items
        .groupBy { it.exampleName }
        .map { (name, group) ->
            resolveItemValue(target, name, group).map { value -> value?.let { name to it } }
        }
        .combine()
        .map { values ->
            values.filterNotNull().takeIf(List<*>::isNotEmpty)?.let { buildExampleItems(items.first(), it) }
                .orEmpty()
        }

    /**
     * items.first() stands for the whole group, since all of its candidates share one insertion
     * target.
     */
    private fun buildExampleItems(
        role: RoleCandidate,
        values: List<Pair<String, JsonNode?>>
    ): List<NodeEdit> {
        val surface = role.roleSource.surface.insertionTarget
        // If a sequence already exists, one item is appended per example name, keyed by that
        // logical name.
        surface.sequence?.let { sequence ->
            return values.map { (name, value) ->
                NodeEdit.AppendSequenceItem(sequence, value ?: mapper.nullNode(), LookupKey.Logical(name))
            }
        }
        // Otherwise a single new mapping entry is created, holding an array of all the values in
        // name order.
        val array = mapper.createArrayNode()
        values.forEach { (_, value) -> array.add(value) }
        return listOf(NodeEdit.InsertMappingEntry(surface.mapping, surface.key, array))
    }

    private fun resolveItemValue(
        target: ExampleKey,
        exampleName: String,
        items: List<RoleCandidate>
    ): Result<JsonNode?> {
        val desired = items.map { it.desired }
        return when {
            // Having only Absent or Ignore states and no existing item leaves nothing to do. The
            // later checks therefore fire only when at least one Present is mixed with another
            // state.
            desired.all { it is OptionalPart.Absent || it is OptionalPart.Ignore } ->
                Result.Success(null)
            desired.any { it is OptionalPart.Ignore } ->
                conflict(conflictMessage(items, target, "Ignore mixed with another item state"))
            desired.any { it is OptionalPart.Absent } ->
                conflict(conflictMessage(items, target, "Present mixed with Absent"))
            else -> mergeExampleValues(
                target,
                exampleName,
                items,
                desired.filterIsInstance<OptionalPart.Present>()
            )
        }
    }

    /**
     * Builds the new item as an object with name, payload and headers. Every Present state must
     * agree on each section.
     */
    private fun mergeExampleValues(
        target: ExampleKey,
        exampleName: String,
        items: List<RoleCandidate>,
        presents: List<OptionalPart.Present>
    ): Result<JsonNode?> {
        return resolveSection(items, presents, target, PartSelector.PAYLOAD).flatMap { payload ->
            resolveSection(items, presents, target, PartSelector.HEADERS).map { headers ->
                mapper.createObjectNode().apply {
                    put("name", exampleName)
                    set<ObjectNode>(PartSelector.PAYLOAD.wireName, payload)
                    set<ObjectNode>(PartSelector.HEADERS.wireName, headers)
                }
            }
        }
    }

    private fun resolveSection(
        items: List<RoleCandidate>,
        presents: List<OptionalPart.Present>,
        target: ExampleKey,
        part: PartSelector
    ): Result<JsonNode?> {
        val values = presents.map { it.section(part) }
        return requireSingleValue(values) {
            conflictMessage(
                items,
                target,
                "${part.wireName} values differ: ${values.map { it.toString() }}"
            )
        }
    }

    private fun findPhysicalTarget(
        target: DocumentPointer?,
        context: List<DocumentPointer>
    ): Result<DocumentPointer?> = if (target == null) {
        Result.Success(null)
    } else {
        schemaSource.buildPlan(target, context).map { it.node }
    }

    /**
     * Throws for Absent and Ignore. Callers reach this only with Present states.
     */
    private fun OptionalPart.section(part: PartSelector): JsonNode? = when (this) {
        is OptionalPart.Present -> when (part) {
            PartSelector.PAYLOAD -> payload
            PartSelector.HEADERS -> headers
        }
        OptionalPart.Absent, OptionalPart.Ignore ->
            error("A non-present example item has no ${part.wireName} value")
    }

    /**
     * Relies on JsonNode equality, which compares structure. A Kotlin null equals only another
     * null and not a JSON null node.
     */
    private fun sameJsonAs(left: JsonNode?, right: JsonNode?): Boolean = left == right

    // Fails with a conflict unless every value equals the first one
    private fun requireSingleValue(values: List<JsonNode?>, message: () -> String): Result<JsonNode?> {
        // values.first() would throw on an empty list. Callers always pass non-empty groups. For
        // example, [a, a] succeeds with a, while [a, a, b] is a conflict.
        val first = values.first()
        return if (values.drop(1).all { sameJsonAs(first, it) }) Result.Success(first) else conflict(message())
    }

    private fun conflictMessage(
        items: List<RoleCandidate>,
        target: ExampleKey,
        message: String
    ): String = "AsyncAPI shared physical target conflict at $target for roles " +
        "${items.joinToString(", ") { it.roleSource.role.name }}: $message"

    /**
     * Generic in T, so it can stand in for any result type in the when branches above.
     */
    private fun <T> conflict(message: String): Result<T> = Result.failure(ErrorCode.CONFLICT, message)
}
