/*
 * Computes the node edits that make a named example in the workspace documents match a requested
 * per-field projection. Each request goes through reconcileField, which splits fields into two
 * sets: those already bound to an existing named example, handled by reconcileGroups and grouped
 * by physical entry, and those with no binding, handled by reconcileUnclaimed and grouped by
 * insertion target. resolveField reads the live example through the WorkspaceSession to decide
 * whether to insert, replace or skip its value. Fields that land on one physical target must
 * agree, or a CONFLICT failure is returned. reconcileAll then folds the whole examples-map
 * insertions from all requests that share an owner into one edit.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

/**
 * Turns desired per-field example states into node edits against the workspace documents. Every
 * step returns a EditResult, and the first failure stops reconciliation.
 */
internal class ExampleReconciler(private val store: WorkspaceSession) {
    /**
     * Used only to build the fresh ObjectNode values for inserted examples, never to read the
     * documents themselves.
     */
    private val mapper = ObjectMapper()

    /**
     * A single request still passes through reconcileAll, so the examples-map merge step applies
     * to it as well.
     */
    fun reconcile(
        surface: OpenApiExampleSourceSurface,
        exampleName: String,
        desired: DesiredProjection,
    ): EditResult<List<NodeEdit>> = reconcileAll(
        listOf(
            OpenApiReconciliationRequest(
                exampleName = exampleName,
                desired = desired,
                surface = surface,
            ),
        ),
    )

    /**
     * Each request is reconciled on its own, and the edits are concatenated in request order
     * before merging; a failed request's result is returned instead of any edits.
     */
    fun reconcileAll(requests: List<OpenApiReconciliationRequest>): EditResult<List<NodeEdit>> =
        when (val result = requests.map { request -> reconcileField(request.surface, request.exampleName, request.desired) }.combine()) {
            is EditResult.Success -> mergeExampleChanges(result.value.flatten())
            is EditResult.Failure -> result
        }

    private fun reconcileField(
        surface: OpenApiExampleSourceSurface,
        exampleName: String,
        desired: DesiredProjection,
    ): EditResult<List<NodeEdit>> {
        // These are the bindings that already tie some field to an entry with this example name.
        val examples = when (val result = surface.examplesNamed(exampleName)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        // reconcileUnclaimed skips these fields, so no field is both updated in place and
        // inserted.
        val fields = examples.map { binding -> binding.location.field }.toSet()
        val groups = when (val result = reconcileGroups(examples, desired)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        val insertions = when (val result = reconcileUnclaimed(surface, exampleName, desired, fields)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        // Edits on existing entries come before insertions in the returned list.
        return EditResult.Success(groups + insertions)
    }

    // Insertions of whole "examples" maps into the same owner are folded into the first such edit.
    private fun mergeExampleChanges(changes: List<NodeEdit>): EditResult<List<NodeEdit>> {
        // Other edits keep their order, and a merged insertion keeps the position of the first
        // edit for its target.
        val merged = ArrayList<NodeEdit>(changes.size)
        val indexByTarget = mutableMapOf<PhysicalTarget, Int>()
        for (change in changes) {
            if (
                change !is NodeEdit.InsertMappingEntry ||
                change.key != "examples" ||
                !change.value.isObject
            ) {
                merged += change
                continue
            }
            // The key is the owner's would-be examples entry, so two requests that each add an
            // examples map to the same owner collide here.
            val target = change.mapping.keyFor(change.key)
            val index = indexByTarget[target]
            // The first insertion for a target is kept in place; later ones are folded into its
            // value.
            if (index == null) {
                indexByTarget[target] = merged.size
                merged += change
                continue
            }
            val existing = merged[index] as? NodeEdit.InsertMappingEntry
                ?: return conflictResult(
                    "OpenAPI example map insertion target $target has incompatible mutations.",
                )
            val existingValue = existing.value as? ObjectNode
                ?: return conflictResult(
                    "OpenAPI example map insertion target $target has a non-object value.",
                )
            val incomingValue = change.value as? ObjectNode
                ?: return conflictResult(
                    "OpenAPI example map insertion target $target has a non-object value.",
                )
            // Example: existing {a:{value:1}} with incoming {a:{value:1}, b:{value:2}} has no
            // conflict, and the loop below adds only b; incoming {a:{value:3}} fails. Values are
            // compared with Jackson's structural JsonNode equality.
            val conflicts = incomingValue.fieldNames().asSequence()
                .filter { name -> existingValue.has(name) && existingValue[name] != incomingValue[name] }
                .toList()
            if (conflicts.isNotEmpty()) {
                return conflictResult(
                    "OpenAPI example map insertion target $target has conflicting values for ${conflicts.joinToString()}.",
                )
            }
            // This mutates the ObjectNode held by the first edit, so that edit now carries the
            // union, and the incoming edit is dropped.
            for ((name, value) in incomingValue.properties()) {
                if (!existingValue.has(name)) {
                    existingValue.set<JsonNode>(name, value)
                }
            }
        }
        return EditResult.Success(merged)
    }

    /**
     * Bindings that share one physical entry, meaning the same keyOf, are reconciled together,
     * since one edit to that entry affects every field bound to it.
     */
    private fun reconcileGroups(
        bindings: List<NamedExampleBinding>,
        desired: DesiredProjection,
    ): EditResult<List<NodeEdit>> =
        when (val result = bindings.groupBy { binding -> binding.entry.keyOf() }
            .values
            .map { fields -> reconcileTarget(fields, desired) }
            .combine()) {
            is EditResult.Success -> EditResult.Success(result.value.flatten())
            is EditResult.Failure -> result
        }

    private fun reconcileTarget(
        group: List<NamedExampleBinding>,
        desired: DesiredProjection,
    ): EditResult<List<NodeEdit>> {
        val first = group.firstOrNull()
            ?: return invalidResult("Cannot reconcile an empty OpenAPI example target.")
        // A field bound twice to the same entry counts once, and a field with no desired state
        // defaults to Ignore.
        val actions = group.distinctBy { binding -> binding.location.field }
            .map { binding -> binding to (desired.values[binding.location.field] ?: KeyAction.Ignore) }

        // Every field wants the entry gone, so the shared named example entry is removed once.
        if (actions.all { (_, action) -> action is KeyAction.Remove }) {
            return EditResult.Success(listOf(NodeEdit.RemoveMappingEntry(first.entry)))
        }
        if (actions.all { (_, action) -> action is KeyAction.Ignore }) {
            return EditResult.Success(emptyList())
        }

        val targetKey = first.entry.keyOf()
        val sets = actions.mapNotNull { (binding, action) ->
            (action as? KeyAction.Set)?.let { binding to it.value }
        }
        // Any mix of states fails, including Remove with Ignore. Example: fields A=Set and
        // B=Remove on one entry produce a conflict listing A=Set, B=Remove.
        if (sets.size != actions.size) {
            return conflictResult(
                "OpenAPI fields ${actions.joinToString { (binding, action) ->
                    "${binding.location.field}=${describeState(action)}"
                }} resolve to the same physical local entry $targetKey with incompatible desired states.",
            )
        }
        // Each Set field is resolved against the current document first, and agreement of the
        // values is then checked per resolved target.
        return when (val result = sets.map { (binding, value) -> resolveField(binding, value) }.combine()) {
            is EditResult.Success -> resolveTargetGroups(result.value)
            is EditResult.Failure -> result
        }
    }

    private fun resolveTargetGroups(changes: List<ResolvedSetChange>): EditResult<List<NodeEdit>> =
        when (val result = changes.groupBy { change -> change.target }.values.map(::resolveTargetGroup).combine()) {
            is EditResult.Success -> EditResult.Success(result.value.flatten())
            is EditResult.Failure -> result
        }

    /**
     * Changes in a group share a target, so once all desired values are equal only the first
     * change is emitted; a null change means the stored value already matches.
     */
    private fun resolveTargetGroup(group: List<ResolvedSetChange>): EditResult<List<NodeEdit>> {
        val first = group.firstOrNull() ?: return EditResult.Success(emptyList())
        val desired = combineDesiredValues(group.map { it.field to it.desired }, first.target)
        return when (desired) {
            is EditResult.Success -> {
                val change = first.change ?: return EditResult.Success(emptyList())
                EditResult.Success(listOf(change))
            }
            is EditResult.Failure -> desired
        }
    }

    private fun resolveField(field: NamedExampleBinding, desired: JsonNode): EditResult<ResolvedSetChange> {
        // Resolves the binding's entry through the session in the field's reference context; value
        // and externalValue are then looked up on the returned node.
        val node = when (val result = store.buildPlan(field.entry.to, field.location.referenceContext)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }

        val document = node.node.document
        val external = when (val result = document.findMappingEntry(node.node, "externalValue")) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        val value = when (val result = document.findMappingEntry(node.node, "value")) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        // These checks run before any write, so an example using externalValue is never given an
        // inline value alongside it.
        if (external != null && value != null) {
            return invalidResult("An Example Object cannot contain both value and externalValue.")
        }
        if (external != null) {
            return unsupportedResult("OpenAPI externalValue examples cannot be updated inline.")
        }
        // With no value entry, the desired value is inserted under value, and the target is the
        // would-be value key, so other fields writing into this example object are grouped with
        // it.
        if (value == null) {
            return EditResult.Success(
                ResolvedSetChange(
                    field = field.location.field,
                    target = node.node.keyFor("value"),
                    desired = desired,
                    change = NodeEdit.InsertMappingEntry(node.node, "value", desired),
                ),
            )
        }
        // The stored value is converted to JSON and compared, and if it is equal the change is
        // null; the target still takes part in the agreement check, so a matching field can still
        // conflict with a differing one.
        return when (val result = document.toJson(value)) {
            is EditResult.Success -> EditResult.Success(
                ResolvedSetChange(
                    field = field.location.field,
                    target = value.keyFor(),
                    desired = desired,
                    change = if (result.value == desired) null else NodeEdit.ReplaceNode(value, desired),
                ),
            )
            is EditResult.Failure -> result
        }
    }

    /**
     * Covers the fields the surface has locations for but that have no binding to this example
     * name; their candidates are grouped by target so each insertion spot is decided once.
     */
    private fun reconcileUnclaimed(
        surface: OpenApiExampleSourceSurface,
        exampleName: String,
        desired: DesiredProjection,
        active: Set<ExampleField>,
    ): EditResult<List<NodeEdit>> =
        when (val insertions = surface.locationsByKey.keys
            .filter { field -> field !in active }
            .map { field ->
                resolveInsertionCandidates(
                    locations = surface.locationsFor(field),
                    exampleName = exampleName,
                    field = field,
                    state = desired.values[field] ?: KeyAction.Ignore,
                )
            }
            .combine()) {
            is EditResult.Success -> when (val result = insertions.value.flatten().groupBy { it.target }.values.map { reconcileInsertionGroup(it) }.combine()) {
                is EditResult.Success -> EditResult.Success(result.value.flatten())
                is EditResult.Failure -> result
            }

            is EditResult.Failure -> insertions
        }

    private fun reconcileInsertionGroup(group: List<InsertionCandidate>): EditResult<List<NodeEdit>> {
        val first = group.firstOrNull() ?: return EditResult.Success(emptyList())
        val sets = group.mapNotNull { candidate ->
            (candidate.state as? KeyAction.Set)?.let { candidate to it.value }
        }
        // Only Ignore or Remove states for an example that does not exist yet means there is
        // nothing to do.
        if (sets.isEmpty()) {
            return EditResult.Success(emptyList())
        }
        // A non-Set candidate at the same target as a Set one blocks the insertion. Example: A=Set
        // and B=Ignore on one owner without an examples map both target that owner's examples key,
        // so the group fails.
        if (sets.size != group.size) {
            return conflictResult(
                "OpenAPI fields ${group.joinToString { candidate ->
                    "${candidate.field}=${describeState(candidate.state)}"
                }} resolve to the same insertion target ${first.target} with incompatible desired states.",
            )
        }
        return when (val desired = combineDesiredValues(sets.map { (candidate, value) -> candidate.field to value }, first.target)) {
            is EditResult.Success -> {
                // All the Set values agreed, so the first candidate's insertion stands for the
                // whole group.
                val change = sets.first().first.change
                    ?: return invalidResult("The selected OpenAPI example insertion request could not be resolved.")
                EditResult.Success(listOf(change))
            }
            is EditResult.Failure -> desired
        }
    }

    /**
     * values must be non-empty, since single() throws otherwise, and both callers pass non-empty
     * lists. Duplicates collapse by JsonNode equality, so two fields wanting {x:1} agree, while
     * {x:1} and {x:2} conflict.
     */
    private fun combineDesiredValues(
        values: List<Pair<ExampleField, JsonNode>>,
        target: PhysicalTarget,
    ): EditResult<JsonNode> {
        val desired = values.map { it.second }.distinct()
        if (desired.size > 1) {
            return conflictResult(
                "OpenAPI fields ${values.joinToString { it.first.toString() }} resolve to the same physical target $target with incompatible desired values.",
            )
        }
        return EditResult.Success(desired.single())
    }

    private fun resolveInsertionCandidates(
        locations: List<OpenApiExampleLocation>,
        exampleName: String,
        field: ExampleField,
        state: KeyAction,
    ): EditResult<List<InsertionCandidate>> {
        // Non-Set fields yield candidates that have a target but no change, one per distinct
        // target, so they can clash with Set candidates at the same spot.
        if (state !is KeyAction.Set) {
            return EditResult.Success(
                locations.map { location ->
                    InsertionCandidate(field, state, resolveTargetKey(location, exampleName), null)
                }.distinctBy { it.target },
            )
        }

        // A Set field needs exactly one owner, and an ambiguous owner fails the whole request.
        val owner = when (val result = selectOwner(locations)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> return result
        }
        return EditResult.Success(listOf(buildInsertion(owner, exampleName, field, state)))
    }

    /**
     * This matches the targets buildInsertion uses, so Set and non-Set candidates for the same
     * spot share a PhysicalTarget.
     */
    private fun resolveTargetKey(location: OpenApiExampleLocation, key: String): PhysicalTarget =
        location.examples?.keyFor(key) ?: location.owner.keyFor("examples")

    // Without an existing examples map, a new one holding just this example is inserted into the owner.
    private fun buildInsertion(
        owner: OpenApiExampleLocation,
        exampleName: String,
        field: ExampleField,
        state: KeyAction.Set,
    ): InsertionCandidate {
        // The new example object has the shape {value: desired}.
        val example = mapper.createObjectNode().set<JsonNode>("value", state.value)
        val examples = owner.examples
        if (examples == null) {
            return InsertionCandidate(
                field = field,
                state = state,
                target = owner.owner.keyFor("examples"),
                change = NodeEdit.InsertMappingEntry(
                    mapping = owner.owner,
                    key = "examples",
                    value = mapper.createObjectNode().set<JsonNode>(exampleName, example),
                ),
            )
        }
        // The owner already has an examples map, so only this example name is added to it.
        return InsertionCandidate(
            field = field,
            state = state,
            target = examples.keyFor(exampleName),
            change = NodeEdit.InsertMappingEntry(examples, exampleName, example),
        )
    }

    // Prefers an existing examples map, then a single media type owner, then a single direct owner.
    private fun selectOwner(locations: List<OpenApiExampleLocation>): EditResult<OpenApiExampleLocation> {
        // Locations are deduplicated by their examples map's key, so several locations sharing one
        // map count once.
        val withExamples = locations.mapNotNull { location -> location.examples?.let { location to it.keyFor() } }
            .distinctBy { it.second }
        if (withExamples.size > 1) {
            return conflictResult("The selected OpenAPI example owner is ambiguous.")
        }
        if (withExamples.size == 1) {
            return EditResult.Success(withExamples.single().first)
        }

        // Only Content placements are considered here, deduplicated by owner, so several locations
        // on the same media type owner are not ambiguous.
        val mediaOwners = locations
            .filter { location -> location.placement is ExamplePlacement.Content }
            .distinctBy { location -> location.owner.keyFor() }
        if (mediaOwners.size > 1) {
            return conflictResult("The selected OpenAPI media type is ambiguous.")
        }
        mediaOwners.singleOrNull()?.let { return EditResult.Success(it) }

        // Reached only when no location has an examples map or a Content placement.
        val directOwners = locations
            .distinctBy { location -> location.owner.keyFor() }
            .filter { location -> location.placement == ExamplePlacement.Direct }
        if (directOwners.size > 1) {
            return conflictResult("The selected OpenAPI direct example owner is ambiguous.")
        }
        directOwners.singleOrNull()?.let { return EditResult.Success(it) }

        // This covers an empty location list and locations whose placement is neither Content nor
        // Direct.
        return invalidResult("The selected OpenAPI example owner could not be resolved.")
    }

    /**
     * These labels are used only in conflict messages, which name the kind of state but not the
     * values.
     */
    private fun describeState(state: KeyAction): String = when (state) {
        KeyAction.Ignore -> "Ignore"
        KeyAction.Remove -> "Remove"
        is KeyAction.Set -> "Set"
    }

    /**
     * The failure helpers differ only in ErrorCode: INVALID_SOURCE for malformed or unresolvable
     * examples, UNSUPPORTED_SOURCE for externalValue, and CONFLICT for fields that disagree or an
     * owner that is ambiguous.
     */
    private fun <T> invalidResult(message: String): EditResult<T> =
        EditResult.factory.failure(ErrorCode.INVALID_SOURCE, message)

    private fun <T> unsupportedResult(message: String): EditResult<T> =
        EditResult.factory.failure(ErrorCode.UNSUPPORTED_SOURCE, message)

    private fun <T> conflictResult(message: String): EditResult<T> =
        EditResult.factory.failure(ErrorCode.CONFLICT, message)

    /**
     * The outcome of resolving one Set field against an existing example; change is null when the
     * stored value already equals desired.
     */
    private data class ResolvedSetChange(
        val field: ExampleField,
        val target: PhysicalTarget,
        val desired: JsonNode,
        val change: NodeEdit?,
    )

    /**
     * change is null for Ignore and Remove candidates, which exist only so they can conflict with
     * Set candidates.
     */
    private data class InsertionCandidate(
        val field: ExampleField,
        val state: KeyAction,
        val target: PhysicalTarget,
        val change: NodeEdit?,
    )
}
