/*
 * Gathers the requests a workflow step needs and the mutations its outputs produce, in an
 * immutable registry where every add returns a new copy. Equal requests share one entry that
 * collects callbacks. addSteps flattens output patterns into entries, resolves every stored
 * request against them, and runs the workflow-selected output callbacks at once.
 * getPatternsAndOutputs then reads the result: request patterns combined per last source ID, plus
 * the stored mutations and those from callbacks run on each resolved request. Any callback failure
 * surfaces as a thrown exception.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.joinPaths
import io.ralraro.arazzo.internal.conversion.lastSegmentOrFirstElement
import io.ralraro.arazzo.internal.engine.expression.FlattenMode
import io.ralraro.arazzo.internal.engine.expression.PatternResolver
import io.ralraro.arazzo.internal.engine.expression.PatternTraverser
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection
import io.ralraro.arazzo.internal.graphql.response.ParameterRequest
import io.ralraro.arazzo.internal.graphql.response.PatternEntry
import io.ralraro.arazzo.internal.graphql.response.PreResolvedPattern
import io.ralraro.arazzo.internal.graphql.response.Request
import io.ralraro.arazzo.internal.graphql.response.Resolution
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withPatternDelimiters

/**
 * requests maps each resolution to its callbacks and to the source ID that last added it;
 * selectedOutputMutations holds mutations already produced from workflow output selections.
 */
data class RequestRegistry(
    private val resolver: Resolver,
    private val requests: Map<Resolution, RequestEntry> = emptyMap(),
    private val selectedOutputMutations: List<Mutation> = emptyList(),
    private val workflowOutputSelectionsByStepId: Map<String, List<ValidatedWorkflowOutputSelection>> = emptyMap(),
    private val visitor: PatternTraverser = PatternTraverser(PatternResolver(), FlattenMode.FLATTEN),
) {
    private val outputSelector = WorkflowOutputResolver(resolver)

    /**
     * A repeated request does not get a new entry: its callback goes after the earlier ones and
     * lastIdentifier moves to the newest sourceId, so the request's pattern is later attributed to
     * the last source that added it.
     */
    fun addRequest(sourceId: String, request: Request, callBack: (ResolvedRequest) -> Result<Mutation>): RequestRegistry {
        val resolution = Resolution.Unresolved(request)
        if (resolution !in requests) {
            val entry = RequestEntry(listOf(callBack), sourceId)
            return copy(requests = requests + (resolution to entry))
        }

        val entry = requests.getValue(resolution).run { copy(callBacks = callBacks + callBack, lastIdentifier = sourceId) }
        return copy(requests = requests + (resolution to entry))
    }

    fun addRequest(sourceId: String, pattern: Pattern, callBack: (ResolvedRequest) -> Result<Mutation>): RequestRegistry {
        val request = Request.create(pattern, resolver)
        return addRequest(sourceId, request, callBack)
    }

    fun addRequests(sourceId: String, params: List<ParamRequest>): RequestRegistry {
        // Params are added in list order, so for duplicate requests the last param's callback runs
        // last.
        return params.fold(this) { registry, param -> registry.addStep(sourceId, param) }
    }

    fun addSteps(
        sourceId: String,
        hasRequestBody: Boolean,
        requestPrefix: String,
        outputs: List<OutputPattern>,
        addlExcludes: Set<String> = emptySet()
    ): RequestRegistry {
        // With no outputs, no workflow selections are resolved either, even if some exist for
        // sourceId.
        if (outputs.isEmpty()) return this
        val flattenedOutputs = collectMappings(outputs, requestPrefix)
        val workflowSelections = workflowOutputSelectionsByStepId[sourceId].orEmpty()
        val workflowFlattenedOutputs = outputSelector.resolveOutputs(
            stepKey = sourceId,
            selections = workflowSelections,
            outputs = flattenedOutputs,
        )
        val allFlattenedOutputs = flattenedOutputs + workflowFlattenedOutputs
        // Each flattened key path is proposed under its last segment and KeyNameResolver, given
        // addlExcludes, produces the final names; every key path must appear in its result,
        // because getValue is used on it below.
        val mappings = allFlattenedOutputs.associate { it.keyPath to it.keyPath.lastSegmentOrFirstElement() }
        val keyNameResolver = KeyNameResolver(mappings, addlExcludes)
        val remapped = keyNameResolver.resolve()

        // Outputs depend asynchronously on the step itself only when it sends a request body.
        val matcherPathPrefix = if (hasRequestBody) listOf(sourceId) else emptyList()
        // Only the step's own flattened outputs rewrite the stored requests; workflow-selected
        // outputs become mutations straight away.
        val requestSteps = flattenedOutputs.toRequestSteps(remapped, requestPrefix, matcherPathPrefix)
        val stepOutputs = workflowFlattenedOutputs.toStepOutputs(requestPrefix, matcherPathPrefix, remapped)
        return applyRequestSteps(requestSteps).copy(selectedOutputMutations = selectedOutputMutations + stepOutputs)
    }

    private fun addStep(sourceId: String, request: ParamRequest): RequestRegistry {
        val parameterRequest = when {
            // A pre-resolved pattern builds its own request; any other pattern is wrapped in a
            // ParameterPattern and created with the resolver's lookup path set to the delimited
            // pattern key.
            request.pattern is PreResolvedPattern -> request.pattern.toRequest(resolver)
            else -> {
                ParameterRequest(
                    key = request.inputKey,
                    request = Request.create(
                        pattern = ParameterPattern(request.patternKey, request.pattern),
                        resolver = resolver.updateLookupPath(withPatternDelimiters(request.patternKey))
                    )
                )
            }
        }

        return addRequest(sourceId, parameterRequest, request.callBack)
    }

    private fun collectMappings(
        outputs: List<OutputPattern>, requestPrefix: String
    ): List<FlattenedOutput> {
        return outputs.flatMap { output ->
            val innerKeyToPatterns = visitor.visitWithInitialAlias(output.pattern, resolver, output.visitorPathPrefix)
            innerKeyToPatterns.map { (innerKey, parsedPattern) ->
                FlattenedOutput(
                    keyPath = joinPaths(output.keyPathPrefix, innerKey.removePrefix(requestPrefix)),
                    pattern = parsedPattern.patternValue,
                    isOptional = parsedPattern.isOptionalEntry,
                    matchingPath = output.matchingPathPrefix?.let {
                        // A matching path exists only when the output has a matchingPathPrefix;
                        // the visitor prefix and then one leading dot are removed, so innerKey
                        // "root.a.b" with visitorPathPrefix "root" leaves "a.b" to join.
                        joinPaths(it, innerKey.removePrefix(output.visitorPathPrefix).removePrefix("."))
                    },
                    callBack = output.callBack
                )
            }
        }
    }

    private fun List<FlattenedOutput>.toRequestSteps(remapped: Map<String, String>, requestPrefix: String, matcherPathPrefix: List<String>): List<PatternEntry> {
        // A matching path equal to the key path is dropped, so only differing paths are carried.
        return map { entry ->
            val nestedMatchingPath = entry.matchingPath?.takeIf { it != entry.keyPath }
            PatternEntry(
                keyPath = entry.keyPath,
                outputReference = joinPaths(requestPrefix, remapped.getValue(entry.keyPath)),
                pattern = entry.pattern,
                isOptional = entry.isOptional,
                callback = entry.callBack,
                matchingPath = nestedMatchingPath,
                asyncDep = matcherPathPrefix,
            )
        }
    }

    private fun List<FlattenedOutput>.toStepOutputs(requestPrefix: String, matcherPathPrefix: List<String>, remapped: Map<String, String>): List<Mutation> {
        return map { entry ->
            PatternEntry(
                keyPath = entry.keyPath,
                outputReference = joinPaths(requestPrefix, remapped.getValue(entry.keyPath)),
                pattern = entry.pattern,
                isOptional = entry.isOptional,
                callback = entry.callBack,
                asyncDep = matcherPathPrefix,
                requiresOptionalPresenceGuard = false,
            )
        }.map { entry ->
            entry.callback(entry).getOrThrow()
        }
    }

    fun getPatternsAndOutputs(sourceId: String): Pair<Map<String, Pattern>, List<Mutation>> {
        // Requests whose pattern is null are skipped; the rest are keyed by the last source that
        // added them, so several can share one key.
        val patterns = requests.mapNotNull { (resolution, entry) ->
            val pattern = resolution.unwrap().toPattern(resolver) ?: return@mapNotNull null
            entry.lastIdentifier to pattern
        }

        // Stored selection mutations come before those from resolving the current requests.
        val outputs = selectedOutputMutations + collectOutputs(sourceId)

        // Combine request patterns that share a source ID: JSON objects are merged, a NoBodyPattern is replaced
        val dedupedPatterns = patterns.fold(emptyMap<String, Pattern>()) { accum, (sourceId, current) ->
            if (sourceId !in accum) return@fold accum + (sourceId to current)
            // For the same source the first pattern is kept, and later patterns are combined into
            // it. An existing JSON object followed by a non-JSON pattern throws, and so does any
            // existing pattern that is neither a NoBodyPattern nor a JSON object.
            when (val existing = accum.getValue(sourceId)) {
                is NoBodyPattern -> accum + (sourceId to current)
                is JSONObjectPattern -> when (current) {
                    !is JSONObjectPattern -> {
                        val existingAlias = existing.typeAlias ?: existing.typeName
                        val currentAlias = current.typeAlias ?: current.typeName
                        throw UnsupportedOperationException(
                            """
                            Cannot combine pattern of type $existingAlias with $currentAlias
                            """.trimIndent()
                        )
                    }
                    else -> accum + (sourceId to existing.copy(pattern = existing.pattern + current.pattern))
                }
                else -> {
                    val existingAlias = existing.typeAlias ?: existing.typeName
                    val currentAlias = current.typeAlias ?: current.typeName
                    throw UnsupportedOperationException(
                        """
                        Cannot combine pattern of type $existingAlias with $currentAlias
                        """.trimIndent()
                    )
                }
            }
        }
        return dedupedPatterns to outputs
    }

    private fun applyRequestSteps(entries: List<PatternEntry>): RequestRegistry {
        // Each entry in turn is applied to the whole map by resolving every request against it, so
        // later entries see the results of earlier ones.
        return entries.fold(this) { acc, entry ->
            // Requests that resolve to the same resolution keep the later entry with both callback lists
            val updated = acc.requests.entries.fold(mutableMapOf<Resolution, RequestEntry>()) { resolved, (resolution, requestEntry) ->
                val key = resolution.unwrap().resolve(entry, resolver)
                resolved.apply {
                    // When two requests collide, the earlier one's callbacks come first and the
                    // later one's lastIdentifier is kept.
                    this[key] = this[key]?.let { existing -> requestEntry.copy(callBacks = existing.callBacks + requestEntry.callBacks) } ?: requestEntry
                }
            }
            acc.copy(requests = updated)
        }
    }

    private fun collectOutputs(sourceId: String): List<Mutation> {
        return requests.flatMap {
            // Each request is resolved at "<sourceId>.<lastIdentifier>"; for example, sourceId
            // "step1" with lastIdentifier "body" gives "step1.body".
            val innerOutputs = it.key.unwrap().resolveValue("$sourceId.${it.value.lastIdentifier}")
            // For each request, the per-entry callbacks run before the callbacks registered on the
            // request; any failure throws.
            val callbackMutations = innerOutputs.entries.map { innerEntry -> innerEntry.callback(innerEntry).getOrThrow() }
            val innerMutations = it.value.callBacks.map { mutation -> mutation(innerOutputs).getOrThrow() }
            callbackMutations + innerMutations
        }
    }
}
