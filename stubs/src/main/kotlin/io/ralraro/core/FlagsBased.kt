// Stand-in for the missing shared library: io.ralraro.core.FlagsBased, GenerationStrategies, NonGenerativeTests,
// GenerativeTestsEnabled, strategiesFromFlags (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.Pattern

/** Whether contract tests are generated beyond the examples (resiliency tests). */
sealed interface GenerationStrategies

/** Tests come only from the examples (or one generated request per scenario). */
data object NonGenerativeTests : GenerationStrategies

/** Tests also cover generated variations of the request. */
data object GenerativeTestsEnabled : GenerationStrategies

/** Settings from the config and flags that change how resolvers match and generate. */
data class FlagsBased(
    val generation: GenerationStrategies = NonGenerativeTests,
    val unexpectedKeyCheck: UnexpectedKeyCheck? = null,
    val positivePrefix: String = "",
    val negativePrefix: String = "",
    val allPatternsAreMandatory: Boolean = false,
) {
    fun update(resolver: Resolver): Resolver {
        val withKeyCheck = unexpectedKeyCheck?.let { resolver.withUnexpectedKeyCheck(it) } ?: resolver
        return if (allPatternsAreMandatory) withKeyCheck.copy(jsonObjectResolver = JSONObjectResolver(fullValue = true)) else withKeyCheck
    }

    fun update(patterns: Map<String, Pattern>): Resolver = update(Resolver(newPatterns = patterns))
}

val DefaultFlagsBased: FlagsBased = FlagsBased()

/** Reads the generation settings from the config: resiliency (generative) tests on or off. */
fun strategiesFromFlags(ralraroConfig: RalraroConfig): FlagsBased {
    val generative = runCatching { ralraroConfig.isResiliencyTestingEnabled() }.getOrDefault(false)
    return FlagsBased(
        generation = if (generative) GenerativeTestsEnabled else NonGenerativeTests,
        positivePrefix = if (generative) "+ve" else "",
        negativePrefix = if (generative) "-ve" else "",
    )
}
