/*
 * Checks one named lint assertion against an actual value and an expected setting. It returns one
 * AssertionProblem per failure, tagged with the given location, or an empty list when the check
 * passes. evaluate picks a branch by assertion name. The private helpers turn lists and Jackson
 * nodes into element lists of plain Kotlin values, so they can be compared with plain expected
 * values. The object keeps no state, so its methods can be called in any order.
 */
package io.ralraro.linter.internal.assertion

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

object AssertionChecker {

    /**
     * Several branches (casing, const, disallowed, enum, maxLength, minLength, notPattern,
     * pattern) return no problems for a null actual. Any other branch decides for itself what null
     * means. An unknown assertion name throws IllegalStateException through error.
     */
    fun evaluate(assertionName: String, actual: Any?, expected: Any?, location: SourceLocation): List<AssertionProblem> {
        return when (assertionName) {
            "casing" -> {
                // A JSON object node is skipped as well, so casing only checks scalars and the
                // elements of arrays.
                if (actual == null || isJsonObject(actual)) {
                    emptyList()
                } else {
                    // An unknown casing name gives a null pattern, and the filter below then
                    // reports every value. For example, expected "Title Case" with actual "foo"
                    // produces one problem.
                    val pattern = when (expected) {
                        "camelCase" -> Regex("^[a-z][a-zA-Z0-9]*$")
                        "kebab-case" -> Regex("^([a-z][a-z0-9]*)(-[a-z0-9]+)*$")
                        "snake_case" -> Regex("^([a-z][a-z0-9]*)(_[a-z0-9]+)*$")
                        "PascalCase" -> Regex("^[A-Z][a-zA-Z0-9]+$")
                        "MACRO_CASE" -> Regex("^([A-Z][A-Z0-9]*)(_[A-Z0-9]+)*$")
                        "COBOL-CASE" -> Regex("^([A-Z][A-Z0-9]*)(-[A-Z0-9]+)*$")
                        "flatcase" -> Regex("^[a-z][a-z0-9]+$")
                        else -> null
                    }
                    // Each element is matched through toString. With camelCase and actual
                    // ["fooBar", "foo_bar"], only "foo_bar" is reported.
                    asList(actual)
                        .filter { value -> pattern == null || !pattern.matches(value.toString()) }
                        .map { value -> AssertionProblem(location, "\"$value\" should use $expected") }
                }
            }

            "contains" -> {
                // Only a Kotlin List counts as a collection here. Any other value, including null
                // or a JSON array node, becomes a one-element list.
                val actualList = when (actual) {
                    is List<*> -> actual
                    else -> listOf(actual)
                }
                // Each expected item missing from actual gives its own problem. A null expected
                // gives none.
                asListOrEmpty(expected)
                    .filterNot(actualList::contains)
                    .map { value -> AssertionProblem(location, "$value should be in the list") }
            }

            "const" -> {
                if (actual == null) {
                    emptyList()
                } else {
                    // Comparison uses equals, so types must match: a boxed Int 1 is not equal to a
                    // Long 1. Elements of a JSON array are compared after toPlainValue.
                    asList(actual)
                        .filter { value -> value != expected }
                        .map { value -> AssertionProblem(location, "$value should be equal $expected") }
                }
            }

            "defined" -> {
                // A missing or non-Boolean expected counts as true, which means actual must be
                // non-null.
                val expectedBoolean = expected as? Boolean ?: true
                val passes = if (expectedBoolean) actual != null else actual == null
                if (passes) emptyList() else listOf(
                    AssertionProblem(location, if (expectedBoolean) "Should be defined" else "Should be not defined")
                )
            }

            "disallowed" -> {
                if (actual == null || isJsonObject(actual)) {
                    emptyList()
                } else {
                    // A single expected value becomes a one-element list, so "disallowed: foo"
                    // works without wrapping it in a list.
                    val disallowedValues = asListOrEmpty(expected)
                    asList(actual)
                        .filter(disallowedValues::contains)
                        .map { value -> AssertionProblem(location, "\"$value\" is disallowed") }
                }
            }

            "enum" -> {
                if (actual == null || isJsonObject(actual)) {
                    emptyList()
                } else {
                    val allowedValues = asListOrEmpty(expected)
                    asList(actual)
                        .filterNot(allowedValues::contains)
                        .map { value -> AssertionProblem(location, "\"$value\" should be one of the predefined values") }
                }
            }

            "maxLength" -> {
                if (actual == null) {
                    emptyList()
                } else {
                    // lengthOf gives null for numbers, booleans and JSON objects, and such values
                    // are reported as failures. For example, actual 42 with any limit yields
                    // "Should have at most ..." problem.
                    val actualLength = lengthOf(actual)
                    // toInt throws for a non-numeric expected and truncates decimals: 3.9 becomes
                    // 3, "12" becomes 12, "12.0" throws.
                    if (actualLength == null || actualLength > toInt(expected)) {
                        listOf(AssertionProblem(location, "Should have at most ${toInt(expected)} characters"))
                    } else {
                        emptyList()
                    }
                }
            }

            "minLength" -> {
                if (actual == null) {
                    emptyList()
                } else {
                    val actualLength = lengthOf(actual)
                    // Uses the same length and limit rules as maxLength, with the comparison
                    // reversed.
                    if (actualLength == null || actualLength < toInt(expected)) {
                        listOf(AssertionProblem(location, "Should have at least ${toInt(expected)} characters"))
                    } else {
                        emptyList()
                    }
                }
            }

            "mutuallyExclusive" -> {
                // containsValue checks substrings when actual is a String. With expected ["a",
                // "b"] and actual ["a", "b", "c"], two keys are present, so one problem names "a,
                // b".
                val presentKeys = asListOrEmpty(expected)
                    .filter { key -> containsValue(actual, key) }
                if (presentKeys.size <= 1) emptyList() else {
                    listOf(AssertionProblem(location, "${presentKeys.joinToString(", ")} are mutually exclusive"))
                }
            }

            "mutuallyRequired" -> {
                val requiredKeys = asListOrEmpty(expected)
                val presentKeys = requiredKeys.filter { key -> containsValue(actual, key) }
                // Passes when none or all of the keys are present. With keys [x, y] and only x
                // present, the message lists every required key, not just the missing ones.
                if (presentKeys.isEmpty() || presentKeys.size == requiredKeys.size) emptyList() else {
                    listOf(AssertionProblem(location, "${requiredKeys.joinToString(", ")} are mutually required"))
                }
            }

            "nonEmpty" -> {
                val expectedBoolean = expected as? Boolean ?: true
                // Only null, the empty string and an empty Kotlin List count as empty. A blank
                // string or an empty JSON array node counts as non-empty.
                val nonEmpty = actual != null && actual != "" && !(actual is List<*> && actual.isEmpty())
                val passes = if (expectedBoolean) nonEmpty else !nonEmpty
                if (passes) emptyList() else
                    listOf(AssertionProblem(location, if (expectedBoolean) "Should not be empty" else "Should be empty"))
            }

            "notPattern" -> {
                if (actual == null || isJsonObject(actual)) {
                    emptyList()
                } else {
                    // containsMatchIn searches anywhere in the text, so the pattern is unanchored
                    // unless it uses ^ or $ itself.
                    val pattern = toRegex(expected)
                    asList(actual)
                        .filter { value -> pattern.containsMatchIn(value.toString()) }
                        .map { value -> AssertionProblem(location, "\"$value\" should not match a regex $expected") }
                }
            }

            "pattern" -> {
                if (actual == null || isJsonObject(actual)) {
                    emptyList()
                } else {
                    // Each element must contain a match. With pattern "^x-" and actual ["x-a",
                    // "b"], only "b" is reported.
                    val pattern = toRegex(expected)
                    asList(actual)
                        .filter { value -> !pattern.containsMatchIn(value.toString()) }
                        .map { value -> AssertionProblem(location, "\"$value\" should match a regex $expected") }
                }
            }

            "ref" -> {
                // Only a JSON object node's "$ref" field is read. A Map, string or array gives
                // null, which is treated the same as having no reference.
                val actualRef = when {
                    actual is com.fasterxml.jackson.databind.JsonNode && actual.isObject -> {
                        val refValue = actual.get("\$ref")
                        if (refValue == null || refValue.isNull) null else refValue.asText()
                    }

                    else -> null
                }

                when (expected) {
                    is Boolean -> {
                        // Blank reference text counts as absent, just like a missing field.
                        val hasRef = !actualRef.isNullOrBlank()
                        val passes = if (expected) hasRef else !hasRef
                        if (passes) emptyList() else
                            listOf(AssertionProblem(location, if (expected) "Should use \$ref" else "Should not use \$ref"))
                    }

                    else -> {
                        // When expected is not a Boolean, it is used as a pattern that the
                        // reference must match, and a missing reference fails.
                        if (actualRef.isNullOrBlank()) {
                            listOf(AssertionProblem(location, "Should use \$ref"))
                        } else if (toRegex(expected).containsMatchIn(actualRef)) {
                            emptyList()
                        } else {
                            listOf(AssertionProblem(location, "\$ref should match $expected"))
                        }
                    }
                }
            }

            "required" -> {
                // Only a Kotlin List supplies property names. Anything else, including a JSON
                // array node, counts as having no properties, so every expected name is reported.
                val propertyNames = when (actual) {
                    is List<*> -> actual
                    else -> emptyList<Any?>()
                }
                asListOrEmpty(expected)
                    .filterNot(propertyNames::contains)
                    .map { value -> AssertionProblem(location, "$value is required") }
            }

            "requireAny" -> {
                val keys = asListOrEmpty(expected)
                // Membership uses containsValue, so a String actual passes if it contains any key
                // as a substring.
                if (keys.any { key -> containsValue(actual, key) }) emptyList() else {
                    listOf(AssertionProblem(location, "At least one of ${keys.joinToString(", ")} is required"))
                }
            }

            "sortOrder" -> {
                if (actual !is List<*>) {
                    emptyList()
                } else {
                    // Sorting is by toString, so numbers compare as text: [10, 9] counts as
                    // ascending because "10" sorts before "9". Any expected value other than
                    // "desc" means ascending.
                    val sortedValues = actual.sortedWith(compareBy { value -> value.toString() })
                    val expectedValues = if (expected == "desc") sortedValues.reversed() else sortedValues
                    // List equality compares element by element, so a list passes only if it is
                    // already in exactly the computed order.
                    if (actual == expectedValues) emptyList() else listOf(
                        AssertionProblem(location, "Should be sorted in ${expected ?: "asc"} order")
                    )
                }
            }

            else -> error("Unsupported assertion '${assertionName}'.")
        }
    }

    fun toRegex(expected: Any?): Regex {
        val expectedText = expected?.toString() ?: ""
        // Text wrapped in slashes with trailing letters is read as a pattern plus flags. For
        // example, "/^x-/i" becomes "^x-" with IGNORE_CASE.
        val match = Regex("^/(.*)/([gimsuy]*)$").matchEntire(expectedText)
        return if (match == null) {
            // Text without slashes is used whole as the pattern, and invalid syntax throws when
            // the Regex is built.
            Regex(expectedText)
        } else {
            // Only i, m and s map to options. The g, u and y flags are accepted but have no
            // effect.
            val flags = match.groupValues[2]
            val options = buildSet {
                if (flags.contains("i")) add(RegexOption.IGNORE_CASE)
                if (flags.contains("m")) add(RegexOption.MULTILINE)
                if (flags.contains("s")) add(RegexOption.DOT_MATCHES_ALL)
            }
            Regex(match.groupValues[1], options)
        }
    }

    /**
     * Null elements inside a list are dropped, and any other non-null value becomes a one-element
     * list of its text.
     */
    fun toStringList(actual: Any?): List<String> {
        return when {
            actual == null -> emptyList()
            actual is List<*> -> actual.mapNotNull { it?.toString() }
            else -> listOf(actual.toString())
        }
    }

    /**
     * Gives the same result as toStringList for every input.
     */
    fun toStringItems(actual: Any?): List<String> {
        return when {
            actual == null -> emptyList()
            actual is List<*> -> actual.mapNotNull { it?.toString() }
            else -> listOf(actual.toString())
        }
    }

    // From a raw `expected` value: if it is list-like, return its elements; null gives an empty list,
    // anything else a singleton list. Accepts List / JsonNode(array) / others -> singleton.
    private fun asListOrEmpty(actual: Any?): List<Any?> {
        return when (actual) {
            is List<*> -> actual
            is com.fasterxml.jackson.databind.JsonNode -> {
                // Array elements go through toPlainValue, so a JSON ["a"] compares equal to a
                // Kotlin "a" in membership checks.
                if (actual.isArray) actual.map { child -> toPlainValue(child) } else listOf(toPlainValue(actual))
            }

            else -> if (actual == null) emptyList() else listOf(actual)
        }
    }

    // From a raw `actual` value that we want to inspect element-by-element:
    // Unlike asListOrEmpty, null becomes a singleton list holding null.
    // Used by assertions that iterate or check every element.
    private fun asList(actual: Any?): List<Any?> {
        // A JSON object node comes back as a one-element list holding the node itself, which is
        // why callers filter out objects first.
        return when (actual) {
            is List<*> -> actual
            is com.fasterxml.jackson.databind.JsonNode -> {
                if (actual.isArray) actual.map { child -> toPlainValue(child) } else listOf(toPlainValue(actual))
            }

            else -> listOf(actual)
        }
    }

    // Convert a Jackson node to a plain (NON-STRINGIFIED) Kotlin value:
    //   textual -> String, boolean -> Boolean, numeric -> Number (int/long/decimal),
    //   null -> null, array -> List<Any?>, anything else -> the JsonNode itself.
    fun toPlainValue(node: JsonNode?): Any? {
        if (node == null) return null
        if (node.isNull) return null
        return when {
            node.isTextual -> node.asText()
            node.isBoolean -> node.asBoolean()
            node.isInt -> node.intValue()
            node.isLong -> node.longValue()
            // Floating-point nodes become BigDecimal, so 1.5 read from JSON does not equal a
            // Kotlin Double 1.5. BigInteger nodes and objects fall through to the else case and
            // are returned as the node itself.
            node.isFloat || node.isDouble || node.isBigDecimal -> node.decimalValue()
            node.isArray -> node.map { child -> toPlainValue(child) }
            else -> node
        }
    }

    private fun toInt(actual: Any?): Int {
        // Long and floating values are truncated. A String must parse as a whole integer, so "5.0"
        // throws NumberFormatException.
        return when (actual) {
            is Int -> actual
            is Long -> actual.toInt()
            is Double -> actual.toInt()
            is Float -> actual.toInt()
            is String -> actual.toInt()
            else -> error("Expected numeric assertion value, got $actual")
        }
    }

    private fun lengthOf(actual: Any?): Int? {
        // Text gives its character count and lists or arrays give their element count. Anything
        // else gives null, which the length branches treat as a failure.
        return when (actual) {
            is String -> actual.length
            is List<*> -> actual.size
            is com.fasterxml.jackson.databind.JsonNode -> if (actual.isTextual) actual.asText().length
            else if (actual.isArray) actual.size() else null

            else -> null
        }
    }

    private fun isJsonObject(actual: Any?): Boolean {
        return actual is com.fasterxml.jackson.databind.JsonNode && actual.isObject
    }

    // True if `actual` (a String / Collection<*> / JsonNode) "contains" `item`:
    //   String/JsonNode-text -> substring test, Collection/JsonNode-array -> exact-element test.
    private fun containsValue(actual: Any?, item: Any?): Boolean {
        // A Map is not a Collection, so it always returns false here, and key lookups against
        // map-shaped values never match.
        return when (actual) {
            is Collection<*> -> actual.contains(item)
            is String -> actual.contains(item?.toString() ?: "")
            is com.fasterxml.jackson.databind.JsonNode ->
                if (actual.isArray) actual.map { child -> toPlainValue(child) }.contains(item)
                else if (actual.isTextual) actual.asText().contains(item?.toString() ?: "")
                else false

            else -> false
        }
    }
}
