/*
 * Carries the immutable state that matching needs: the resolver, a repetition bound, an operator
 * over the value being matched, a shared operator for values kept across matches, a per-run
 * scratch operator, data, and a prefix for diagnostic paths. Every change returns a copy, so
 * callers must keep the returned context. Run values are written with withRawInsert and read back
 * by finalizedData. exhaustionOperator then appends them as one entry of the shared
 * EXHAUSTION_VALUES array.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.JsonPointerOperator
import io.ralraro.core.jsonoperator.Optional
import io.ralraro.core.jsonoperator.RequestResponseOperator
import io.ralraro.core.jsonoperator.RootMutableJsonOperator
import io.ralraro.core.jsonoperator.getOrElse
import io.ralraro.core.jsonoperator.value.ObjectValueOperator
import io.ralraro.core.jsonoperator.value.ValueOperator
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import kotlin.math.max

data class MatcherContext(
    val resolver: Resolver = Resolver(),
    val maxTimes: Int = -1,
    private val matchOperator: JsonPointerOperator<*, *> = ObjectValueOperator(),
    private val sharedOperator: ObjectValueOperator = ObjectValueOperator(),
    private val runSharedOperator: ObjectValueOperator = ObjectValueOperator(),
    val data: JSONObjectValue = JSONObjectValue(),
    val diagnosticPathPrefix: BreadCrumb = BreadCrumb.from()
) {
    fun atLeastTimes(times: Int): MatcherContext {
        // The bound only grows: maxTimes 2 with times 5 gives 5, and with times 1 it stays 2; any
        // non-negative count overtakes the default of -1.
        return copy(maxTimes = max(this.maxTimes, times))
    }

    fun findByPath(
        path: String
    ): ReturnValue<Optional<Value>> {
        // Paths resolve against the match operator, which forRequest builds from the request and
        // scenario.
        return RootMutableJsonOperator.finalizeValue(matchOperator.get(path))
    }

    fun findByPath(path: BreadCrumb): ReturnValue<Optional<Value>> = findByPath(path.value)

    fun withMatchOperator(value: Value): MatcherContext {
        return copy(matchOperator = ValueOperator.from(value))
    }

    fun prefixPath(path: BreadCrumb): BreadCrumb {
        // A blank prefix leaves the path untouched; otherwise prefix "items" and segment "[0]"
        // join as "items[0]", and other segments go through BreadCrumb's plus.
        if (diagnosticPathPrefix.value.isBlank()) {
            return path
        }

        // Index segments are appended to the prefix directly
        if (path.value.startsWith("[")) {
            return BreadCrumb(diagnosticPathPrefix.value + path.value)
        }

        return diagnosticPathPrefix + path
    }

    fun findDataChild(
        path: String
    ): Value? {
        return data.findFirstChildByPath(path)
    }

    fun lookupSharedValue(key: String): ReturnValue<Optional<Value>> {
        return RootMutableJsonOperator.finalizeValue(sharedOperator.get(key))
    }

    fun getOrAddArray(
        key: String,
        fallback: JSONArrayValue = JSONArrayValue()
    ): ReturnValue<JSONArrayValue> {
        // Nothing is written here; a missing key or a non-array value yields the fallback, while a
        // failed lookup stays a failure.
        return lookupSharedValue(key).ifValue { value ->
            value.getOrElse { fallback } as? JSONArrayValue ?: fallback
        }
    }

    fun insertSharedValue(key: BreadCrumb, value: Value): ReturnValue<MatcherContext> {
        // The value is appended to the array stored at the key, so EXHAUSTION_VALUES is written as
        // "EXHAUSTION_VALUES[n]"; the copy returned carries the new shared operator.
        return sharedOperator.insert("${key.value}[${getOrAddArray(key.value).withDefault(0) { it.list.size }}]", value).ifValue {
            withSharedOperator(it)
        }
    }

    fun withRawInsert(
        key: BreadCrumb,
        value: Value
    ): MatcherContext {
        // Writes only to the run operator, leaving the shared operator unchanged until
        // exhaustionOperator.
        return copy(runSharedOperator = runSharedOperator.rawInsert(key.value, value))
    }

    fun finalizedData(): JSONObjectValue {
        // The cast assumes that the run operator's finalized root is an object.
        return runSharedOperator.finalize().value as JSONObjectValue
    }

    fun getExhaustionValues(): JSONArrayValue {
        return getOrAddArray(EXHAUSTION_KEY.value)
            .withDefault(JSONArrayValue()) { it }
    }

    fun exhaustionOperator(): ObjectValueOperator {
        val value = finalizedData()
        // On success, the operator from the updated copy is returned; on failure or exception, the
        // current shared operator comes back without the run data.
        return when (val result = insertSharedValue(EXHAUSTION_KEY, value)) {
            is HasValue -> result.value.sharedOperator
            is HasFailure, is HasException -> sharedOperator
        }
    }

    private fun withSharedOperator(value: RootMutableJsonOperator): MatcherContext {
        // The cast requires that insert returns an ObjectValueOperator.
        return copy(sharedOperator = value as ObjectValueOperator)
    }

    companion object FACTORY {
        private val EXHAUSTION_KEY = BreadCrumb("EXHAUSTION_VALUES")

        fun forRequest(
            request: HttpRequest,
            operator: ObjectValueOperator,
            scenario: Scenario,
            value: JSONObjectValue = JSONObjectValue(),
        ): MatcherContext {
            // The resolver, maxTimes, run operator and diagnostic prefix keep their defaults.
            return MatcherContext(
                matchOperator = RequestResponseOperator.from(request, scenario),
                sharedOperator = operator,
                data = value
            )
        }
    }

}
