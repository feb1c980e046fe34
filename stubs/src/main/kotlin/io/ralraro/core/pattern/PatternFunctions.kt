// Stand-in for the missing shared library: io.ralraro.core.pattern top-level functions resolvedHop,
// withoutOptionality, isOptional, withPatternDelimiters, withoutPatternDelimiters, isPatternToken,
// isDollarMethodOrLookup, forEachKeyCombinationIn, toJSONObjectPattern (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.value.StringValue

/** Follows DeferredPattern references ("(Person)") until a pattern that is not a reference. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern {
    var current = pattern
    val seen = mutableSetOf<String>()
    while (current is DeferredPattern) {
        if (!seen.add(current.pattern)) throw ContractException("Invalid pattern cycle: ${current.pattern}", isCycle = true)
        current = resolver.getPattern(current.pattern)
    }
    return current
}

@JvmName("resolvedHopOf")
fun Pattern.resolvedHop(resolver: Resolver): Pattern = resolvedHop(this, resolver)

fun withoutOptionality(key: String): String = key.removeSuffix("?")

@JvmName("withoutOptionalityOf")
fun String.withoutOptionality(): String = withoutOptionality(this)

fun isOptional(key: String): Boolean = key.endsWith("?")

fun withPatternDelimiters(name: String): String =
    if (name.startsWith("(") && name.endsWith(")")) name else "($name)"

@JvmName("withPatternDelimitersOf")
fun String.withPatternDelimiters(): String = withPatternDelimiters(this)

fun withoutPatternDelimiters(patternValue: String): String =
    patternValue.trim().removeSurrounding("(", ")")

@JvmName("withoutPatternDelimitersOf")
fun String.withoutPatternDelimiters(): String = withoutPatternDelimiters(this)

/** "(string)", "(Person)", "(id:number)", "(string?)", "(number*)" and the like. */
fun isPatternToken(patternValue: Any?): Boolean {
    val text = when (patternValue) {
        is String -> patternValue
        is StringValue -> patternValue.string
        else -> return false
    }.trim()
    return PATTERN_TOKEN.matches(text)
}

fun StringValue.isPatternToken(): Boolean = isPatternToken(string)

private val PATTERN_TOKEN = Regex("""^\(\s*[A-Za-z_][\w.\- ]*(:\s*[A-Za-z_][\w.\- ]*)?\s*[?*]?\s*(in\s+\w+)?\)$""")

/** "$name(...)" or "$(...)". */
fun isDollarMethodOrLookup(value: String): Boolean = Regex("""^\$\w*\(.*\)$""", RegexOption.DOT_MATCHES_ALL).matches(value.trim())

/** The pattern a token such as "(string)" or "(Person)" stands for; unknown names become references. */
fun patternForToken(token: String): Pattern {
    val inner = withoutPatternDelimiters(token).trim()
    val typePart = inner.substringAfter(":", inner).trim()
    val nullable = typePart.endsWith("?")
    val repeated = typePart.endsWith("*")
    val name = typePart.removeSuffix("?").removeSuffix("*").trim()
    val base = builtInPatternFor("($name)") ?: DeferredPattern("($name)")
    return when {
        repeated -> ListPattern(base)
        nullable -> AnyPattern(kotlin.collections.listOf(NullPattern, base), extensions = emptyMap())
        else -> base
    }
}

/** The built-in types, by token. */
fun builtInPatternFor(token: String): Pattern? = when (withPatternDelimiters(token.trim())) {
    "(string)" -> StringPattern()
    "(number)" -> NumberPattern()
    "(integer)" -> NumberPattern(isDoubleFormat = false)
    "(boolean)" -> BooleanPattern()
    "(null)" -> NullPattern
    "(empty)" -> EmptyStringPattern
    "(anything)", "(anyvalue)" -> AnythingPattern
    "(datetime)", "(date-time)" -> DateTimePattern
    "(date)" -> DatePattern
    "(time)" -> TimePattern
    "(uuid)" -> UUIDPattern
    "(email)" -> EmailPattern()
    "(binary)" -> BinaryPattern()
    "(base64string)", "(byte)" -> Base64StringPattern()
    else -> null
}

/**
 * Calls creator with each combination of keys to try: all keys, and (when the row gives no value
 * for them) the map without its optional keys.
 */
fun <ValueType, OutputType> forEachKeyCombinationIn(
    patternMap: Map<String, ValueType>,
    row: Row,
    creator: (Map<String, ValueType>) -> Sequence<ReturnValue<OutputType>>,
): Sequence<ReturnValue<OutputType>> {
    val optionalKeysWithoutExample = patternMap.keys.filter { isOptional(it) && !row.containsField(withoutOptionality(it)) }
    val combinations = if (optionalKeysWithoutExample.isEmpty()) kotlin.collections.listOf(patternMap)
    else kotlin.collections.listOf(patternMap, patternMap - optionalKeysWithoutExample.toSet())
    return combinations.asSequence().flatMap(creator)
}

fun Map<String, Pattern>.toJSONObjectPattern(): JSONObjectPattern = JSONObjectPattern(this)
