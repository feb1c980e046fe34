// Stand-in for the missing shared library: io.ralraro.core.KeyWithPattern, KeyCheck, UnexpectedKeyCheck,
// defaultKeyCheck, JSONObjectResolver (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.Pattern

data class KeyWithPattern(val key: String, val pattern: Pattern)

/** Decides which keys of an object are unexpected (present in the value, absent from the pattern). */
interface UnexpectedKeyCheck {
    fun unexpectedKeys(patternKeys: Set<String>, actualKeys: Set<String>): List<String>
}

internal object ValidateUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(patternKeys: Set<String>, actualKeys: Set<String>): List<String> {
        val known = patternKeys.map { it.removeSuffix("?") }.toSet()
        return actualKeys.filter { it !in known }
    }
}

/** The key checks of object matching: missing mandatory keys, and unexpected keys. */
data class KeyCheck(
    val checkMissingKeys: Boolean = true,
    val unexpectedKeyCheck: UnexpectedKeyCheck = ValidateUnexpectedKeys,
) {
    fun withUnexpectedKeyCheck(unexpectedKeyCheck: UnexpectedKeyCheck): KeyCheck = copy(unexpectedKeyCheck = unexpectedKeyCheck)

    fun missingKeys(patternKeys: Set<String>, actualKeys: Set<String>): List<String> =
        if (!checkMissingKeys) emptyList()
        else patternKeys.filterNot { it.endsWith("?") }.filter { it !in actualKeys }

    fun unexpectedKeys(patternKeys: Set<String>, actualKeys: Set<String>): List<String> =
        unexpectedKeyCheck.unexpectedKeys(patternKeys, actualKeys)
}

val defaultKeyCheck: KeyCheck = KeyCheck()

/** A key problem found by Resolver.findKeyErrorList. */
sealed class KeyError(val name: String) {
    abstract fun missingKeyToResult(keyLabel: String, mismatchMessages: MismatchMessages): Result.Failure

    class MissingKeyError(name: String) : KeyError(name) {
        override fun missingKeyToResult(keyLabel: String, mismatchMessages: MismatchMessages): Result.Failure =
            Result.Failure(mismatchMessages.expectedKeyWasMissing(keyLabel, name), breadCrumb = name)
    }

    class UnexpectedKeyError(name: String) : KeyError(name) {
        override fun missingKeyToResult(keyLabel: String, mismatchMessages: MismatchMessages): Result.Failure =
            Result.Failure(mismatchMessages.unexpectedKey(keyLabel, name), breadCrumb = name)
    }
}

/** With fullValue, generation fills in optional keys too, not only mandatory ones. */
data class JSONObjectResolver(val fullValue: Boolean = false)
