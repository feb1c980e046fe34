package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.pathpattern.visitor.PatternEntry as PathPatternEntry
import io.ralraro.arazzo.internal.pathpattern.PatternPathCollector
import io.ralraro.arazzo.internal.pathpattern.PatternResolver
import io.ralraro.arazzo.internal.pathpattern.FlattenMode
import io.ralraro.arazzo.internal.request.LookupPattern
import io.ralraro.arazzo.internal.request.ParameterRequest
import io.ralraro.arazzo.internal.correlation.request.PatternEntry
import io.ralraro.arazzo.internal.request.Request
import io.ralraro.arazzo.internal.request.ResolvedRequest
import io.ralraro.arazzo.internal.request.Resolution
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withPatternDelimiters

/**
 * Immutable registry of request patterns and the callbacks that produce [Mutation]s from them.
 * Every registering call returns a new registry.
 */
data class RequestRegistry(
    private val resolver: Resolver,
    private val requests: Map<Resolution, RequestEntry> = emptyMap(),
    private val visitor: PatternPathCollector = PatternPathCollector(PatternResolver(), FlattenMode.FLATTEN)
) {
    /** Register [pattern] as a request with a request-level [callback]. */
    fun addPattern(name: String, pattern: Pattern, callback: (ResolvedRequest) -> Result<Mutation>): RequestRegistry {
        // The pattern is turned into a Request with this registry's resolver, then keyed like any
        // other request.
        return add(name, Request.paramSupport.fromPattern(pattern, this.resolver), callback)
    }

    /** Register [request], appending [callback] to any callbacks already registered for it and recording [name] as its identifier. */
    fun add(name: String, request: Request, callback: (ResolvedRequest) -> Result<Mutation>): RequestRegistry {
        // Requests are keyed by their unresolved state, so two equal requests share one entry
        // rather than two.
        val state = Resolution.Unresolved(request)
        return when (state in requests) {
            true -> requests[state]!!.let {
                // Callbacks accumulate in registration order, but the identifier is overwritten,
                // so the name from the latest call wins.
                copy(requests = requests + (state to it.copy(callBacks = it.callBacks + callback, lastIdentifier = name)))
            }
            false -> copy(requests = requests + (state to RequestEntry(listOf(callback), name)))
        }
    }

    /**
     * Steps are folded left to right, each added to the registry returned by the previous one; an
     * empty list returns this registry.
     */
    fun addAll(name: String, steps: List<ParamRequest>): RequestRegistry {
        return steps.fold(this) { registry: RequestRegistry, request: ParamRequest ->
            registry.addStep(name, request)
        }
    }

    /**
     * Register the field-level entries found in [pattern] under the initial alias [fieldName].
     * When [optional] is set, the entries carry `$steps.{name}`.
     * Every registered request is re-keyed against each visited entry.
     */
    fun addField(
        name: String,
        optional: Boolean,
        fieldName: String,
        pattern: Pattern,
        callback: (PatternEntry) -> Result<Mutation>
    ): RequestRegistry {
        // The dollar sign is escaped, so name "login" yields the literal text $steps.login.
        val steps = if (optional) listOf("\$steps.$name") else emptyList()
        return visitor.visitWithInitialAlias(pattern, resolver, fieldName).applyEntries(callback, steps)
    }

    /** Merge the resolved patterns by identifier and execute all pending callbacks. */
    fun collectPatterns(name: String): Pair<Map<String, Pattern>, List<Mutation>> {
        // Requests whose resolved pattern is null are dropped; several requests may share one
        // identifier and are merged below.
        val drafts = requests.mapNotNull { (state: Resolution, entry: RequestEntry) ->
            state.unwrap().getResolvedPattern(this.resolver).let { entry.lastIdentifier to it }
        }.filter { it.second != null }.map { it.first to it.second!! }
        // Any failing callback throws through getOrThrow, so nothing is returned unless every
        // callback succeeds.
        val mutations = executeRequests(name)
        // Patterns under one identifier merge in map order: a NoBodyPattern is replaced, two
        // JSONObjectPatterns combine their fields, and any other pair throws.
        val collapsed = drafts.fold(mapOf<String, Pattern>()) { acc, sequence ->
            when (acc.containsKey(sequence.first)) {
                false -> acc + (sequence.first to sequence.second)
                else -> when (acc[sequence.first]!!) {
                    is NoBodyPattern -> acc + (sequence.first to sequence.second)
                    !is JSONObjectPattern -> throw UnsupportedOperationException(
                        """
                            Cannot combine pattern of type ${acc[sequence.first]!!.typeAlias ?: acc[sequence.first]!!.typeName} with ${sequence.second.typeAlias ?: sequence.second.typeName}
                            """.trimIndent()
                    )
                    is JSONObjectPattern -> when (sequence.second) {
                        !is JSONObjectPattern -> throw UnsupportedOperationException(
                            """
                                Cannot combine pattern of type ${acc[sequence.first]!!.typeAlias ?: acc[sequence.first]!!.typeName} with ${sequence.second.typeAlias ?: sequence.second.typeName}
                                """.trimIndent()
                        )
                        is JSONObjectPattern -> {
                            (acc[sequence.first] as JSONObjectPattern).let {
                                // Map addition lets the later pattern win on a shared key: {a, b}
                                // then {b', c} gives {a, b', c}.
                                it.copy(pattern = it.pattern + (sequence.second as JSONObjectPattern).pattern)
                            }.let { acc + (sequence.first to it) }
                        }
                        else -> error("Unreachable")
                    }
                    else -> error("Unreachable")
                }
            }
        }
        return collapsed to mutations
    }

    /**
     * Re-key every registered request against each visited entry,
     * carrying [callback] and [steps] along with the entry.
     */
    private fun Map<String, PathPatternEntry>.applyEntries(
        callback: (PatternEntry) -> Result<Mutation>,
        steps: List<String>,
    ) = this.entries.fold(this@RequestRegistry) { registry: RequestRegistry, entry: Map.Entry<String, PathPatternEntry> ->
        val collapsed = PatternEntry(entry.key, entry.value.pattern, entry.value.isOptional, callback, steps)
        // If two requests resolve to the same key, mapKeys keeps only the last one.
        registry.copy(requests = registry.requests.mapKeys {
            it.key.unwrap().resolve(collapsed, registry.resolver)
        })
    }

    /**
     * Handle a single [ParamRequest] step. [LookupPattern]s are converted directly;
     * any other pattern is wrapped in a [ParameterPattern] under its key.
     */
    private fun addStep(name: String, request: ParamRequest) =
        when (request.pattern) {
            is LookupPattern -> request.pattern.toRequest(resolver)
            else -> ParameterRequest(
                request.patternKey,
                Request.paramSupport.fromPattern(
                    ParameterPattern(request.patternKey, request.pattern),
                    resolver.updateLookupPath(request.patternKey.withPatternDelimiters())
                )
            )
        }.let { add(name, it, request.callBack) }

    /**
     * Resolve all entries against [name] and apply their pending callbacks.
     * Returns the resulting [Mutation] effects.
     */
    private fun executeRequests(name: String) = this.requests.toList().flatMap { entry ->
        entry.first.unwrap().toResolved("$name.${entry.second.lastIdentifier}").let { resolved ->
            resolved.entries.map { patternEntry -> patternEntry.callback(patternEntry).getOrThrow() } +
                entry.second.callBacks.map { callback -> callback(resolved).getOrThrow() }
        }
    }
}
