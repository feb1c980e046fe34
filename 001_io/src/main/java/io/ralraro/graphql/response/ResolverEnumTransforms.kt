package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.Pattern

/**
 * Resolver patterns built from resolver.newPatterns, with every EnumPattern replaced by an
 * EnumPatternWrapper.
 */
internal object ResolverEnumTransforms {

    /**
     * Other patterns are kept as they are.
     */
    fun wrapEnumPatterns(resolver: Resolver): Resolver =
        resolver.copy(newPatterns = resolver.newPatterns.mapValues { (_, pattern) ->
            when (pattern) {
                is EnumPattern -> EnumPatternWrapper(pattern)
                else -> pattern
            }
        })

    // Merges the given patterns into the resolver, then wraps the enum patterns of the result.
    fun applyNewPatterns(resolver: Resolver, newPatterns: Map<String, Pattern>): Resolver =
        wrapEnumPatterns(PatternMerger.merge(resolver, newPatterns))
}
