/*
 * Defines the shared contract for request nodes. A request is resolved against pattern entries,
 * turned back into a pattern, and turned into a resolved value at a path. Requests are built from
 * a pattern by a single PatternToRequestResolver held in the companion object.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.engine.expression.PatternResolver
import io.ralraro.arazzo.internal.engine.expression.PatternToRequestResolver
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

interface Request {
    fun resolve(entry: PatternEntry, resolver: Resolver): Resolution

    fun toPattern(resolver: Resolver): Pattern?

    fun resolveValue(path: String): ResolvedRequest

    /**
     * A request that supplies no example falls back to null.
     */
    fun getExample(resolver: Resolver): Any? = null

    val isOptional: Boolean

    val pattern: Pattern

    val width: Int

    val isScalar: Boolean

    // The entry's pattern must be compatible and a value generated from it must match this request's pattern
    fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        val entryPattern = entry.pattern

        val compatible = ArazzoSupport.checkCompatibility(pattern, entryPattern, resolver)
        if (!compatible.isSuccess()) return false

        val generated = entryPattern.generate(resolver)
        return pattern.matches(generated, resolver).isSuccess()
    }

    companion object {
        /**
         * This resolver is created once and shared by every create call.
         */
        private val delegate = PatternToRequestResolver(PatternResolver())

        fun create(pattern: Pattern, resolver: Resolver): Request {
            return delegate.resolve(pattern, resolver)
        }
    }
}
