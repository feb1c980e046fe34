/*
 * Defines a request tree resolved entry by entry, each attempt returning a Resolution; create
 * builds a tree from a pattern and resolver.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.arazzo.internal.pattern.visitor.DefaultWalker
import io.ralraro.arazzo.internal.pattern.visitor.PatternResolver
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

interface Request {
    companion object {
        /**
         * Built once for the companion and reused by every create call.
         */
        private val engine = PatternResolver(DefaultWalker())

        fun create(pattern: Pattern, resolver: Resolver): Request {
            return engine.resolve(pattern, resolver)
        }
    }

    val pattern: Pattern
    val isOptional: Boolean
    val partCount: Int
    val isLeaf: Boolean

    fun resolve(entry: PatternEntry, resolver: Resolver): Resolution

    fun asPattern(resolver: Resolver): Pattern?

    fun exampleValue(resolver: Resolver): Any? = null

    fun nest(name: String): ResolvedRequest

    // The entry's pattern must be compatible with ours, and a value generated from it must match ours
    fun matches2(entry: PatternEntry, resolver: Resolver): Boolean {
        // Failing compatibility returns false before any value is generated, so generate runs only
        // for compatible entries.
        if (!ListMapper.isCompatible(this.pattern, entry.pattern, resolver).isSuccess()) return false
        val generated = entry.pattern.generate(resolver)
        return this.pattern.matches(generated, resolver).isSuccess()
    }
}
