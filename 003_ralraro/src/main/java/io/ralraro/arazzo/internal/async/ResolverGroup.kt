/*
 * Combines all workflows into one Resolver by merging the patterns from each workflow's resolver.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class ResolverGroup(val steps: List<ArazzoWorkflow>) {
    fun toResolver(): Resolver {
        val resolver = steps.map { it.buildResolver() }

        // When two workflows define the same pattern name, the later workflow's pattern overwrites
        // the earlier one.
        val newPatterns = buildMap<String, Pattern> {
            resolver.forEach {
                putAll(it.newPatterns)
            }
        }

        return Resolver(newPatterns = newPatterns)
    }
}
