/*
 * Selects which collected schemas the rules inspect by the shape of their JSON pointers, and holds
 * shared name patterns. Both selectors rerun SchemaCollector.collect on the semantic model and
 * keep only the entries whose pointer matches.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.engine.tree.LocatedSchema
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.SourceLocation

internal fun getSchemaPropertyLocations(lintContext: LintContext): List<LocatedSchema> {
    return SchemaCollector.collect(lintContext.semanticModel)
        .filter { isSchemaPropertyPointer(it.location.pointer) }
}

internal fun getSchemaLocations(lintContext: LintContext): List<LocatedSchema> {
    return SchemaCollector.collect(lintContext.semanticModel)
        .filter { isSchemaRootPointer(it.location.pointer) || isSchemaPropertyPointer(it.location.pointer) }
}

// Matches "#/components/schemas/{name}"
fun isSchemaRootPointer(pointer: String?): Boolean {
    // Splitting #/components/schemas/Pet on slashes gives four parts, so deeper pointers such as
    // nested properties are rejected.
    return pointer != null && pointer.startsWith("#/components/schemas/") && pointer.split('/').size == 4
}

// Matches "#/components/schemas/{name}/properties/{property}"
fun isSchemaPropertyPointer(pointer: String?): Boolean {
    // #/components/schemas/Pet/properties/name splits into six parts. The contains check rejects
    // other six-part pointers, such as #/components/schemas/Pet/items/x.
    return pointer != null &&
        pointer.startsWith("#/components/schemas/") &&
        pointer.split('/').size == 6 &&
        pointer.contains("/properties/")
}

fun getLastPointerSegment(location: SourceLocation): String {
    // A pointer that has no slash is returned whole.
    val pointer = location.pointer.orEmpty()
    return pointer.substringAfterLast('/')
}

/**
 * Lowercase letters, digits and underscores after a leading lowercase letter: order_id matches,
 * orderId does not.
 */
val snakeCasePattern = Regex("^[a-z][a-z0-9_]*$")

val camelCasePattern = Regex("^[a-z][a-zA-Z0-9]*$")

/**
 * The same expression as camelCasePattern.
 */
val lowerCamelPattern = Regex("^[a-z][a-zA-Z0-9]*$")

/**
 * Matches any string whose first character is a digit.
 */
val digitStartPattern = Regex("^[0-9].*")
