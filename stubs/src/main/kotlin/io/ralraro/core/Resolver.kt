// Stand-in for the missing shared library: io.ralraro.core.Resolver, matchAnything, noContext
// (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.builtInPatternFor
import io.ralraro.core.pattern.readValue
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

/** For Resolver.matchOptionalKeysWithNoValue: an optional key given with no value matches anything. */
val matchAnything: Boolean = true

/** For Resolver.context: no request context. */
val noContext: Any? = null

/**
 * The dictionary of a specification: the file named by the RALRARO_STUB_DICTIONARY property (set by
 * `examples generate|fix --dictionary`), else `<spec name>_dictionary.json|yaml|yml` beside it; else empty.
 */
fun dictionaryOf(specPath: String): Dictionary {
    val spec = File(specPath).absoluteFile
    val file = System.getProperty("RALRARO_STUB_DICTIONARY")?.let(::File)
        ?: listOf("json", "yaml", "yml").map { File(spec.parentFile, "${spec.nameWithoutExtension}_dictionary.$it") }.firstOrNull { it.isFile }
        ?: return Dictionary()
    return Dictionary.from((readValue(file) as JSONObjectValue).jsonObject)
}

/**
 * What a pattern needs while it matches or generates: the named types ("(Person)"), the wording of
 * failures, the key checks, the dictionary and the lookup path used by generation.
 */
data class Resolver(
    val mockMode: Boolean = false,
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val findKeyErrorCheck: KeyCheck = defaultKeyCheck,
    val context: Any? = noContext,
    val mismatchMessages: MismatchMessages = DefaultMismatchMessages,
    val isNegative: Boolean = false,
    val dictionaryLookupPath: String = "",
    val dictionary: Dictionary = Dictionary(),
    val jsonObjectResolver: JSONObjectResolver = JSONObjectResolver(),
    val jsonObjectValueResolver: JSONObjectResolver = jsonObjectResolver,
    val matchOptionalKeysWithNoValue: Boolean = false,
    val cyclePreventionStack: List<Pattern> = emptyList(),
    val generation: GenerationStrategies = NonGenerativeTests,
) {
    /** Whether generation fills in optional keys too. */
    val generateAllKeys: Boolean get() = jsonObjectResolver.fullValue || jsonObjectValueResolver.fullValue


    /** Looks up a named type such as "(Person)" or "(string)". */
    fun getPattern(patternValue: String): Pattern {
        val name = withPatternDelimiters(patternValue)
        return newPatterns[name]
            ?: newPatterns[patternValue]
            ?: builtInPatternFor(name)
            ?: throw ContractException("Type $name does not exist")
    }

    fun generate(pattern: Pattern): Value {
        dictionary.getValueFor(dictionaryLookupPath)?.let { candidate ->
            if (pattern.matches(candidate, this).isSuccess()) return candidate
        }
        return pattern.generate(this)
    }

    fun updateLookupPath(typeAlias: String?): Resolver =
        copy(dictionaryLookupPath = typeAlias?.let { pathOfTypeAlias(it) } ?: dictionaryLookupPath)

    fun updateLookupPath(typeAlias: String?, keyWithPattern: KeyWithPattern?): Resolver {
        if (keyWithPattern == null) return updateLookupPath(typeAlias)
        val key = keyWithPattern.key.removeSuffix("?")
        val base = typeAlias?.takeIf { it.isNotBlank() }?.let { pathOfTypeAlias(it) } ?: dictionaryLookupPath
        return copy(dictionaryLookupPath = if (base.isBlank()) key else "$base.$key")
    }

    fun updateLookupForParam(paramType: String): Resolver =
        copy(dictionaryLookupPath = if (dictionaryLookupPath.isBlank()) paramType else "$dictionaryLookupPath.$paramType")

    fun updateLookupPathForArrayItem(pattern: Pattern, itemPattern: Pattern): Resolver {
        val base = pattern.typeAlias?.let { pathOfTypeAlias(it) } ?: dictionaryLookupPath
        return copy(dictionaryLookupPath = "$base[*]")
    }

    fun withUnexpectedKeyCheck(unexpectedKeyCheck: UnexpectedKeyCheck): Resolver {
        return copy(findKeyErrorCheck = findKeyErrorCheck.withUnexpectedKeyCheck(unexpectedKeyCheck))
    }

    /** Missing mandatory keys are no longer failures. */
    fun partializeKeyCheck(): Resolver {
        return copy(findKeyErrorCheck = findKeyErrorCheck.copy(checkMissingKeys = false))
    }

    /** Unexpected keys are checked again, whatever check was set before. */
    fun disableOverrideUnexpectedKeyCheck(): Resolver {
        return copy(findKeyErrorCheck = findKeyErrorCheck.copy(unexpectedKeyCheck = ValidateUnexpectedKeys))
    }

    /** Missing mandatory keys (and unexpected keys, per the key check) of the actual map against the pattern map. */
    fun findKeyErrorList(pattern: Map<String, Any>, actual: Map<String, Any?>): List<KeyError> {
        val check = findKeyErrorCheck
        return check.missingKeys(pattern.keys, actual.keys).map { KeyError.MissingKeyError(it) } +
            check.unexpectedKeys(pattern.keys, actual.keys).map { KeyError.UnexpectedKeyError(it) }
    }

    /** Runs fn with the pattern marked as being visited; a second visit of the same type is a cycle. */
    fun <T> withCyclePrevention(pattern: Pattern, toResult: (Resolver) -> T): T =
        withCyclePrevention(pattern, false, toResult) as T

    fun <T> withCyclePrevention(pattern: Pattern, returnNullOnCycle: Boolean = false, toResult: (Resolver) -> T): T? {
        val key = pattern.typeAlias ?: (pattern as? DeferredPattern)?.pattern
        val count = if (key == null) 0 else cyclePreventionStack.count { (it.typeAlias ?: (it as? DeferredPattern)?.pattern) == key }
        if (key != null && count > 1) {
            if (returnNullOnCycle) return null
            throw ContractException("Invalid pattern cycle: $key", isCycle = true)
        }
        return toResult(copy(cyclePreventionStack = cyclePreventionStack + pattern))
    }

    private fun pathOfTypeAlias(typeAlias: String): String =
        typeAlias.removePrefix("(").removeSuffix(")").trim()
}
