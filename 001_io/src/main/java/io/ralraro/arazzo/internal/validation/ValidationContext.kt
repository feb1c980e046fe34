/*
 * Holds the state for checking Arazzo values against patterns: a resolver, a tree of patterns, a
 * tree of concrete JSON values and a scope that maps names to paths. Each with-method and merge
 * returns a changed copy rather than modifying this context, so callers chain them to build state
 * before matching. The matching entry points run inside runSafely, so thrown exceptions come back
 * as failures. A string containing {$...} placeholders becomes an anchored regex built from
 * resolved fragments. That regex is checked for compatibility with the expected pattern, and the
 * fully substituted text is matched too when every placeholder resolved to a concrete value.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.conversion.ReferenceResolver
import io.ralraro.arazzo.internal.conversion.TemplateResolver
import io.ralraro.arazzo.internal.conversion.ValueResolver
import io.ralraro.arazzo.internal.conversion.checkCompatibility
import io.ralraro.arazzo.internal.conversion.toValue2
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.PatternUpdater
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.merge.PatternMerger
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The defaults give an empty JSON object pattern, empty concrete values and global scope.
 */
data class ValidationContext(
    private val resolver: Resolver,
    private val patternContext: Pattern = JSONObjectPattern(emptyMap()),
    private val concreteValueContext: JSONObjectValue = JSONObjectValue(emptyMap()),
    private val scope: Scope = Scope.Global
) {
    /**
     * Result of interpolating a whole string: its regex pattern, plus the substituted text, which
     * is null unless every placeholder had a concrete value.
     */
    private data class InterpolatedStringValue(
        val pattern: StringPattern,
        val concreteValue: String?
    )

    /**
     * One placeholder's piece of regex; concreteValue is set only when the placeholder resolved to
     * a single exact string.
     */
    private data class InterpolatedRegexFragment(
        val regexFragment: String,
        val concreteValue: String? = null
    )

    /**
     * Lets TemplateResolver look names up through this context: patterns come from the pattern
     * tree at the scoped path, and values come from resolveValue below.
     */
    private val expressionResolver = TemplateResolver(object : ValueResolver {
        override fun resolvePattern(name: String): Pattern =
            pathResolver.resolvePath(
                pattern = patternContext,
                resolver = resolver,
                path = scope.resolve(name)
            )

        override fun resolveValue(name: String): Value =
            this@ValidationContext.resolveValue(name)
    })

    /**
     * Places the pattern at the name's scoped path in the pattern tree and returns a copy; this
     * context keeps its old tree.
     */
    fun withPattern(name: String, pattern: Pattern): ValidationContext =
        copy(patternContext = patternAppender.updateAtPath(patternContext, scope.resolve(name), pattern, resolver))

    fun patternFor(name: String): Pattern =
        pathResolver.resolvePath(patternContext, resolver, scope.resolve(name))

    /**
     * After this, name lookups go through the workflow scope, and valuesOrDefault reads the action
     * index instead of the fallback.
     */
    fun withScopeFunction(workflowName: String, index: ActionIndex): ValidationContext = copy(
        scope = Scope.Workflow(
            workflowId = workflowName,
            outputUsageIndex = index
        )
    )

    fun valuesOrDefault(name: String, fallback: Set<String>): Set<String> {
        return when (val scope = scope) {
            is Scope.Workflow -> scope.outputUsageIndex.actionsFor(name)
            is Scope.Global -> fallback
        }
    }

    fun withConcreteValues(value: JSONObjectValue): ValidationContext {
        return copy(concreteValueContext = value)
    }

    fun matchResolvable(value: ArazzoResolvableValue, pattern: Pattern): Result {
        return matchValue(value.asArazzoValue(), pattern)
    }

    fun matchValue(value: ArazzoValue, pattern: Pattern): Result {
        return runSafely { value.matchArazzoValue(this, pattern) }
    }

    fun matchNamed(name: String, value: Any): Result {
        return runSafely { value.matchValue(context = this, name = name) }
    }

    /**
     * The pattern trees are merged, while the resolver and concrete values stay those of this
     * context; the other context's scope wins only when it is a workflow scope.
     */
    fun merge(other: ValidationContext): ValidationContext {
        return copy(
            patternContext = patternMerger.merge(
                left = patternContext,
                right = other.patternContext,
            ),
            scope = when (other.scope) {
                is Scope.Workflow -> other.scope
                Scope.Global -> scope
            }
        )
    }


    private fun ArazzoValue.matchArazzoValue(context: ValidationContext, pattern: Pattern): Result {
        // A string containing {$ is a template, so it is checked through regex interpolation
        // instead of as a literal value.
        if (this is ArazzoValue.StringValue && value.contains("{$")) {
            return context.matchInterpolatedString(
                value = value,
                pattern = pattern
            )
        }
        // Compatibility is checked first, and a failure returns early, before any concrete value
        // is resolved.
        checkCompatibility(
            pattern = pattern,
            otherPattern = this.toPattern(context.expressionResolver),
            resolver = context.resolver
        ).takeIf { it is Result.Failure }?.let { return it }

        // If resolving the concrete value throws, its message becomes a Failure instead of
        // escaping.
        val concreteValue = runCatching { this.toConcreteValue(context.expressionResolver) }
            .getOrElse { return Result.Failure(it.message ?: "Failed to resolve concrete value") }

        return pattern.matches(concreteValue, context.resolver)
    }

    private fun Any.matchValue(context: ValidationContext, name: String): Result {
        // A NullState marker checks what the pattern tree holds for the name instead of matching a
        // value; for other values, failures carry the name as a breadcrumb.
        return if (this is NullState) context.checkNullability(name, nullState = this)
        else {
            pathResolver.resolvePath(context.patternContext, context.resolver, context.scope.resolve(name))
            .matches(this.toValue2(), context.resolver)
            .breadCrumb(name)
        }
    }

    private fun matchInterpolatedString(value: String, pattern: Pattern): Result {
        val interpolated = runCatching { buildInterpolatedRegex(value) }
            .getOrElse { return Result.Failure(it.message ?: "Invalid interpolated string") }

        // For example, if n is a concrete reference that resolves to 7, the string 'id-{$n}'
        // yields a regex of ^, quoted 'id-', quoted '7', an empty quoted tail and $, with the
        // concrete text 'id-7'.
        checkCompatibility(
            pattern = pattern,
            otherPattern = interpolated.pattern,
            resolver = resolver
        ).takeIf { it is Result.Failure }?.let { return it }

        // The assembled string is matched against the pattern only when every placeholder
        // resolved; otherwise the compatibility check alone decides success.
        interpolated.concreteValue?.let {
            return pattern.matches(StringValue(it), resolver)
        }

        return Result.Success()
    }

    // Turns a string with {$...} placeholders into an anchored regex pattern; the concrete
    // string is only kept when every placeholder resolved to a concrete value.
    private fun buildInterpolatedRegex(value: String): InterpolatedStringValue {
        // lastIndex marks the end of the previous placeholder, so the literal text between
        // placeholders can be copied.
        var lastIndex = 0
        var allInterpolationsConcrete = true
        val concreteValueBuilder = StringBuilder()
        val regexBuilder = StringBuilder()
        regexBuilder.append("^")

        interpolationRegex.findAll(value).forEach { match ->
            val literal = value.substring(lastIndex, match.range.first)
            // Literal text is quoted so that any regex metacharacters in it match themselves.
            regexBuilder.append(java.util.regex.Pattern.quote(literal))
            concreteValueBuilder.append(literal)
            val fragment = interpolateFragment(match.groupValues[1])
            regexBuilder.append(fragment.regexFragment)
            if (fragment.concreteValue != null) concreteValueBuilder.append(fragment.concreteValue)
            else allInterpolationsConcrete = false
            // range.last is inclusive, so adding 1 points just past the closing brace.
            lastIndex = match.range.last + 1
        }

        // This is the text after the final placeholder.
        val tail = value.substring(lastIndex)
        regexBuilder.append(java.util.regex.Pattern.quote(tail))
        concreteValueBuilder.append(tail)
        regexBuilder.append("$")

        return InterpolatedStringValue(
            pattern = StringPattern(regex = regexBuilder.toString()),
            concreteValue = concreteValueBuilder.toString().takeIf { allInterpolationsConcrete }
        )
    }

    private fun interpolateFragment(expression: String): InterpolatedRegexFragment {
        // A concrete reference is read from the concrete values and quoted so it matches
        // literally; if the lookup throws, the runCatching in matchInterpolatedString turns the
        // exception into a Failure.
        if (expression.isConcreteReference()) {
            val concreteValue = resolveConcreteValue(expression).toUnformattedString()
            return InterpolatedRegexFragment(
                regexFragment = java.util.regex.Pattern.quote(concreteValue),
                concreteValue = concreteValue
            )
        }
        // A string pattern contributes its regex with the ^ and $ anchors stripped, wrapped in a
        // group, or .* when it has no regex; an exact value is quoted and counts as concrete; any
        // other pattern matches anything.
        return when (val pattern = pathResolver.resolvePath(patternContext, resolver, scope.resolve(expression))) {
            is StringPattern -> InterpolatedRegexFragment(
                regexFragment = "(${pattern.regex?.removePrefix("^")?.removeSuffix("$") ?: ".*"})",
            )
            is ExactValuePattern -> {
                val concreteValue = pattern.pattern.toUnformattedString()
                InterpolatedRegexFragment(
                    regexFragment = java.util.regex.Pattern.quote(concreteValue),
                    concreteValue = concreteValue
                )
            }
            else -> InterpolatedRegexFragment(regexFragment = ".*")
        }
    }

    /**
     * The result is Success when the extracted value is a non-empty CharSequence; if it is not, or
     * if extraction throws, the failure message depends on the null state.
     */
    private fun checkNullability(name: String, nullState: NullState) = runCatching {
        patternChecker.resolveValue(patternContext, resolver, scope.resolve(name))
    }.getOrNull().takeIf { it is CharSequence && it.isNotEmpty() }?.let { Result.Success() } ?: when (nullState) {
        NullState.NULL -> ArazzoMismatchMessages.invalidCheck(name, "Required fields cannot be NULL")
        NullState.NOT_NULL -> ArazzoMismatchMessages.invalidCheck(name, "Required field is already NOT_NULL")
    }

    /**
     * Inputs references must resolve to a concrete value and throw otherwise; other names prefer a
     * concrete value and fall back to a value generated from their pattern.
     */
    fun resolveValue(name: String): Value {
        val path = scope.resolve(name)
        return if (path.isConcreteReference()) resolveConcreteValue(path)
        else resolveConcreteValueOrNull(path) ?: pathResolver.resolvePath(patternContext, resolver, path).generate(resolver)
    }

    private fun resolveConcreteValue(name: String): Value {
        // Any read failure is rethrown with the name attached, and the original error is kept as
        // the cause.
        return runCatching { concreteValueResolver.readPath(concreteValueContext, scope.resolve(name)) }
            .getOrElse { throw IllegalStateException("Failed to resolve concrete value for $name", it) }
    }

    private fun resolveConcreteValueOrNull(name: String): Value? {
        // Any read failure yields null, which lets resolveValue fall back to the pattern.
        return runCatching { concreteValueResolver.readPath(concreteValueContext, scope.resolve(name)) }.getOrNull()
    }

    private fun String.isConcreteReference(): Boolean = ReferenceResolver.isInputsReference(this)

    /**
     * These helper instances are shared by every context, including the copies made by the
     * with-methods and merge.
     */
    companion object {
        private val patternMerger = PatternMerger()
        private val patternAppender = PatternUpdater()
        private val pathResolver = PatternPathResolver()
        private val patternChecker = ValuePatternExtractor()
        private val concreteValueResolver = PathReader()
        // Captures the text between {$ and the next closing brace, so '{$inputs.x}' yields the
        // group 'inputs.x'.
        private val interpolationRegex = Regex("\\{\\$([^}]+)}")

    }
}
