/*
 * Defines what every request offers: matching against a pattern entry, a resolved pattern, a
 * resolved form and an optional default value. It shares a compatibility test and a factory that
 * builds requests from patterns through one shared resolver.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.path.checkEncompasses
import io.ralraro.arazzo.internal.pathpattern.PatternResolver
import io.ralraro.arazzo.internal.pathpattern.PatternResolver2
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal interface Request {
    val pattern: Pattern
    val isOptional: Boolean

    fun kind(): Int
    fun isPrimitive(): Boolean

    fun resolve(entry: PatternEntry, resolver: Resolver): Resolution
    fun getResolvedPattern(resolver: Resolver): Pattern?
    fun toResolved(key: String): ResolvedRequest
    fun getDefaultValue(resolver: Resolver): Any? = null

    /**
     * Compatible only when this pattern encompasses the entry's pattern and a value generated from
     * the entry's pattern also matches this pattern. Generation and matching run only after the
     * encompass check succeeds.
     */
    fun isCompatible(entry: PatternEntry, resolver: Resolver): Boolean {
        val subtypeCheck = checkEncompasses(
            superPattern = this.pattern,
            subPattern = entry.pattern,
            resolver = resolver
        )
        if (!subtypeCheck.isSuccess()) return false
        val exampleFromEntry = entry.pattern.generate(resolver)
        val validationResult = this.pattern.matches(exampleFromEntry, resolver)
        return validationResult.isSuccess()
    }

    companion object {
        /**
         * One instance, created with the companion, serves every create call.
         */
        private val resolver = PatternResolver2(PatternResolver())

        fun create(pattern: Pattern, context: Resolver): Request {
            return resolver.resolve(pattern, context)
        }
    }
}
