/*
 * Checks example values (null, String, Number, Boolean, List or Map) against an OpenAPI Schema and
 * returns a list of issues, where an empty list means valid. validate starts a recursion in
 * validateValue, which runs the declaration check, null handling, enum, the composition keywords
 * oneOf/anyOf/allOf, then multi-type and single-type checks. validateObject and validateArray
 * recurse into members and prefix each issue with the property name or index. merge, copySchema
 * and withType build fresh Schema objects, so the input schemas are only read. The only state
 * passed along is the set of schema/value identity pairs in progress, which each level copies
 * before going deeper.
 */
package io.ralraro.linter.internal.engine.tree

import io.swagger.v3.oas.models.media.Schema
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlin.math.abs
import kotlin.math.round

/**
 * Holds no mutable state of its own; all per-run progress lives in the ExampleValidationState
 * passed down the recursion.
 */
internal object SchemaValidator {
    /**
     * When isContextual is true, unknown object keys are not reported. The direction controls
     * whether readOnly or writeOnly properties are rejected and whether they are still required.
     */
    fun validate(
        value: Any?,
        schema: Schema<*>,
        isContextual: Boolean = false,
        direction: ExampleDirection = ExampleDirection.NEUTRAL
    ): List<ExampleValidationIssue> {
        // Each top-level call starts with an empty set of pairs in progress. An empty result means
        // the value is valid.
        return validateValue(value, schema, isContextual, direction, ExampleValidationState())
    }

    /**
     * Returns at the first composition keyword found, in the order oneOf, anyOf, allOf. Only a
     * schema with none of them reaches the type checks at the end.
     */
    private fun validateValue(
        value: Any?,
        schema: Schema<*>,
        isContextual: Boolean,
        direction: ExampleDirection,
        state: ExampleValidationState
    ): List<ExampleValidationIssue> {
        // Skip a schema/value pair already being validated further up this path to stop endless
        // recursion. Each call keeps its own copy, so siblings that share a schema and value are
        // still validated.
        val stateKey = System.identityHashCode(schema) to System.identityHashCode(value)
        if (stateKey in state.seen) return emptyList()
        val state = state.copy(seen = (state.seen + stateKey).toMutableSet())

        // A faulty schema declaration is reported as one schema-level issue before the value is
        // looked at. So a nullable schema without a type fails even for a null value.
        validateSchemaDeclaration(schema)?.let { return listOf(it) }
        // Null is handled before enum, so a null value that the schema allows passes even when the
        // enum list does not contain null.
        if (value == null) {
            val allowsNull = schema.nullable == true ||
                schema.types?.contains("null") == true ||
                schema.type == "null"
            if (allowsNull) return emptyList()
            // A schema with no type at all accepts null. A typed schema such as type integer
            // yields "type must be integer.".
            if (schema.type == null && schema.types.isNullOrEmpty()) return emptyList()
            return listOf(ExampleValidationIssue(message = "type must be ${describeTypes(schema)}."))
        }

        // Membership uses equals on the parsed value, and an empty enum list is treated as no
        // restriction.
        schema.enum?.let { enumValues ->
            if (enumValues.isNotEmpty() && value !in enumValues) {
                return listOf(ExampleValidationIssue(message = "value must be one of the allowed enum values."))
            }
        }

        // allOf entries are merged into the base, so the base-schema check and every oneOf/anyOf
        // merge built on it carry them too.
        val copied = schema.allOf.orEmpty().fold(copySchema(schema)) { merged, entry -> merge(merged, entry) }
        // Computed before any branch. It stays empty when the schema has no oneOf, anyOf or allOf,
        // so the returns below add nothing from the base in that case.
        val unevaluatedIssues = validateWithUnevaluated(value, schema, copied, isContextual, direction, state)

        // Each option is merged onto the base with allOf already applied, and is validated with a
        // fresh state rather than the current path's state.
        schema.oneOf?.takeIf { it.isNotEmpty() }?.let { options ->
            val issues = options.map { validateValue(value, merge(copied, it), isContextual, direction, ExampleValidationState()) }
            // Options that only fail on read/write-only properties still count as matching
            val validCount = issues.count { optionIssues -> optionIssues.all { it.isContextError() } }
            // Passes when exactly one option counts as valid, or when every option has no issues.
            // For example, with three options where only the second is clean, the result is just
            // the base issues.
            return if (validCount == 1 || issues.all { it.isEmpty() }) {
                unevaluatedIssues
            } else {
                // Keeps one issue from each failing option, namely its first issue that is not
                // already among the base issues by message and path. Clean options contribute
                // nothing.
                val nestedIssues = issues.mapNotNull { optionIssues ->
                    optionIssues.firstOrNull { candidate ->
                        unevaluatedIssues.none { it.message == candidate.message && it.path == candidate.path }
                    }
                }
                // When every collected issue is an unevaluated-property complaint, only one is
                // kept, so the same unknown key is not reported once per option.
                val normalizedNestedIssues = if (nestedIssues.isNotEmpty() && nestedIssues.all { it.message.contains("must NOT have unevaluated properties") }) {
                    nestedIssues.take(1)
                } else {
                    nestedIssues.distinctBy { it.message to it.path }
                }
                when {
                    validCount > 1 -> unevaluatedIssues + ExampleValidationIssue(message = "must match exactly one schema in oneOf.") + normalizedNestedIssues
                    unevaluatedIssues.isNotEmpty() -> listOf(ExampleValidationIssue(message = "must match exactly one schema in oneOf.")) + unevaluatedIssues + normalizedNestedIssues
                    else -> normalizedNestedIssues + ExampleValidationIssue(message = "must match exactly one schema in oneOf.")
                }
            }
        }

        // Stops at the first option that validates with no issues and shares the current path's
        // state. Unlike oneOf, an option that fails only on read/write-only properties counts as a
        // failure here.
        schema.anyOf?.takeIf { it.isNotEmpty() }?.let { options ->
            val valid = options.any { option ->
                validateValue(value, merge(copied, option), isContextual, direction, state).isEmpty()
            }
            return if (valid) unevaluatedIssues else unevaluatedIssues + ExampleValidationIssue(message = "must match a schema in anyOf.")
        }

        // Reached only without oneOf and anyOf, and the base issues computed above are not
        // returned here. merge takes composition keywords from the overlay alone, so the merged
        // schema carries the oneOf, anyOf and allOf of the last entry into the recursive call.
        schema.allOf?.takeIf { it.isNotEmpty() }?.let { allOf ->
            var merged = copied
            allOf.forEach { merged = merge(merged, it) }
            return validateValue(value, merged, isContextual, direction, state)
        }

        val types = getDeclaredTypes(schema)
        // Example: with types [string, integer] and value 5, the string attempt fails, the integer
        // attempt passes, and the result is empty. A value of true yields "type must be
        // string,integer.".
        if (types.size > 1) {
            // Null values were already decided above, so only the non-null types are tried.
            val nonNullTypes = types.filterNot { it == "null" }
            val valid = nonNullTypes.any { type ->
                validateValue(value, withType(schema, type), isContextual, direction, state).isEmpty()
            }
            return if (valid) emptyList() else listOf(ExampleValidationIssue(message = "type must be ${nonNullTypes.joinToString(",")}."))
        }

        // Falls back to a type inferred from properties or items. A schema with neither accepts
        // any non-null value.
        val declaredType = types.firstOrNull() ?: inferType(schema) ?: return emptyList()
        return when (declaredType) {
            "string" -> if (value is String) validateStringConstraints(value, schema).toList() else listOf(ExampleValidationIssue(message = "type must be string."))
            "number" -> if (value is Number) validateNumberConstraints(value, schema).toList() else listOf(ExampleValidationIssue(message = "type must be number."))
            "integer" -> if (value is Number && value.toDouble() % 1.0 == 0.0) validateNumberConstraints(value, schema).toList() else listOf(ExampleValidationIssue(message = "type must be integer."))
            "boolean" -> if (value is Boolean) emptyList() else listOf(ExampleValidationIssue(message = "type must be boolean."))
            "object" -> validateObject(value, schema, isContextual, direction, state)
            "array" -> validateArray(value, schema, isContextual, direction, state)
            else -> emptyList()
        }
    }

    /**
     * Returns only the issues of the first failing element. A maxItems breach ends the check
     * before any element is examined.
     */
    private fun validateArray(value: Any?, schema: Schema<*>, isContextual: Boolean, direction: ExampleDirection, state: ExampleValidationState): List<ExampleValidationIssue> {
        val array = value as? List<*> ?: return listOf(ExampleValidationIssue(message = "type must be array."))
        schema.maxItems?.let { maxItems ->
            if (array.size > maxItems) return listOf(ExampleValidationIssue(message = "must NOT have more than $maxItems items."))
        }

        val prefixItems = schema.prefixItems.orEmpty()
        // Prefix schemas apply to positions 0 through n-1. Positions beyond the end of a shorter
        // array are skipped.
        prefixItems.forEachIndexed { index, prefixSchema ->
            if (index < array.size) {
                val issues = validateValue(array[index], prefixSchema, isContextual, direction, state)
                if (issues.isNotEmpty()) {
                    val indexPath = index.toString()
                    // An issue without a path gets the index as its first segment and a reworded
                    // message. For example, "type must be string." at index 2 becomes "`2`
                    // property type must be string.". Issues that already have a path have the
                    // index prepended instead.
                    return issues.map { if (it.path.isEmpty()) it.prefixPropertyPath(indexPath) else it.prependPath(indexPath) }
                }
            }
        }

        // Without items, elements after the prefix positions are not checked.
        val itemSchema = schema.items ?: return emptyList()
        // A false items schema allows only the prefix positions. With 2 prefixItems and 3 elements
        // the result is "must NOT have more than 2 items.".
        if (itemSchema.isFalseSchema()) {
            return if (array.size > prefixItems.size) listOf(ExampleValidationIssue(message = "must NOT have more than ${prefixItems.size} items.")) else emptyList()
        }

        // drop restarts the index at 0, so prefixItems.size is added back. With 2 prefix schemas,
        // the first item after them is reported at path "2".
        array.drop(prefixItems.size).forEachIndexed { index, item ->
            val issues = validateValue(item, itemSchema, isContextual, direction, state)
            if (issues.isNotEmpty()) {
                val indexPath = (index + prefixItems.size).toString()
                return issues.map { if (it.path.isEmpty()) it.prefixPropertyPath(indexPath) else it.prependPath(indexPath) }
            }
        }
        return emptyList()
    }

    /**
     * Unlike arrays, objects collect every issue found instead of stopping at the first. Map keys
     * that are not strings are left out of the key-based checks.
     */
    private fun validateObject(value: Any?, schema: Schema<*>, isContextual: Boolean, direction: ExampleDirection, state: ExampleValidationState): List<ExampleValidationIssue> {
        val obj = value as? Map<*, *> ?: return listOf(ExampleValidationIssue(message = "type must be object."))
        val keys = obj.keys.filterIsInstance<String>().toSet()
        val issues = mutableListOf<ExampleValidationIssue>()

        // A required property whose schema is readOnly in a request or writeOnly in a response is
        // not demanded.
        schema.required.orEmpty()
            .filterNot { key -> schema.properties?.get(key)?.let { it.isIgnoredInContext(direction) } == true }
            .filterNot(keys::contains)
            .forEach { issues += ExampleValidationIssue(message = "must have required property '$it'.") }

        // Only properties present in the value are validated. Any context error is added ahead of
        // that property's value issues.
        schema.properties.orEmpty().forEach { (name, propertySchema) ->
            if (name in obj) {
                checkContextProperty(name, propertySchema, direction)?.let { issues += it }
                issues += validateValue(obj[name], propertySchema, isContextual, direction, state).map {
                    if (it.path.isEmpty()) it.prefixPropertyPath(name) else it.prependPath(name)
                }
            }
        }

        // For each present trigger property, only its first missing dependency is reported.
        schema.dependentRequired.orEmpty().forEach { (property, dependencies) ->
            if (property in obj) {
                dependencies.firstOrNull { it !in keys }?.let {
                    issues += ExampleValidationIssue(message = "must have property $it when property $property is present.")
                }
            }
        }

        // Only the first key outside the declared properties is reported. Contextual validation
        // returns the collected issues without this check.
        val propertyNames = schema.properties.orEmpty().keys
        keys.firstOrNull { it !in propertyNames }?.let { additionalKey ->
            if (isContextual) return issues

            // The unevaluatedProperties rule applies when that keyword is set, or when
            // additionalProperties is unset and the x-openapi-version extension is OAS3_1 or
            // OAS3_2.
            val shouldUseUnevaluated = schema.unevaluatedProperties != null ||
                (schema.additionalProperties == null && schema.extensions?.get("x-openapi-version") in setOf("OAS3_1", "OAS3_2"))

            if (shouldUseUnevaluated) {
                // The key is rejected when unevaluatedProperties is unset or the false schema. Any
                // other schema value lets the key through without checking it against that schema.
                val allowed = schema.unevaluatedProperties?.booleanSchemaValue == true
                if (!allowed && (schema.unevaluatedProperties == null || schema.unevaluatedProperties.isFalseSchema())) {
                    issues += ExampleValidationIssue(listOf(additionalKey), "must NOT have unevaluated properties `$additionalKey`.")
                }
            } else {
                // The key passes if additionalProperties is true or is a Schema other than the
                // false schema. If it is unset, the key "foo" yields "must NOT have additional
                // properties `foo`." with path [foo].
                val additionalProperties = schema.additionalProperties
                val allowed = additionalProperties == true
                if (!allowed && (additionalProperties !is Schema<*> || additionalProperties.isFalseSchema())) {
                    issues += ExampleValidationIssue(listOf(additionalKey), "must NOT have additional properties `$additionalKey`.")
                }
            }
        }

        return issues
    }

    /**
     * Checks the base schema's own keywords when composition keywords are present. It does nothing
     * when the merged base has none of the structural keywords listed below, so constraints such
     * as minLength or format on their own do not trigger it.
     */
    private fun validateWithUnevaluated(value: Any?, original: Schema<*>, copied: Schema<*>, isContextual: Boolean, direction: ExampleDirection, state: ExampleValidationState): List<ExampleValidationIssue> {
        if (original.oneOf.isNullOrEmpty() && original.anyOf.isNullOrEmpty() && original.allOf.isNullOrEmpty()) return emptyList()
        val isEmpty =
            copied.type == null &&
                copied.types.isNullOrEmpty() &&
                copied.properties.isNullOrEmpty() &&
                copied.required.isNullOrEmpty() &&
                copied.items == null &&
                copied.prefixItems.isNullOrEmpty() &&
                copied.additionalProperties == null &&
                copied.unevaluatedProperties == null
        // An anyOf beside oneOf is checked here, because the oneOf branch returns before anyOf.
        val anyOfBesideOneOf = original.anyOf.takeIf { !original.oneOf.isNullOrEmpty() }
        if (isEmpty && anyOfBesideOneOf.isNullOrEmpty()) return emptyList()

        // For oneOf/anyOf the branches own the extra properties, so the base schema must accept them
        val schemaToValidate = if (original.oneOf.isNullOrEmpty() && original.anyOf.isNullOrEmpty()) {
            copied
        } else {
            // copySchema carries no oneOf, anyOf or allOf, so the recursive call does not re-enter
            // the composition branches. The only exception is the anyOf set here.
            copySchema(copied).apply {
                additionalProperties = true
                unevaluatedProperties = Schema<Any>().apply { booleanSchemaValue = true }
                anyOf = anyOfBesideOneOf
            }
        }
        return validateValue(value, schemaToValidate, isContextual, direction, state)
    }

    /**
     * Returns only the first failing constraint, in the order minLength, maxLength, pattern,
     * format. Lengths count UTF-16 chars, as String.length does.
     */
    private fun validateStringConstraints(value: String, schema: Schema<*>): ExampleValidationIssue? {
        schema.minLength?.let { if (value.length < it) return ExampleValidationIssue(message = "must NOT have fewer than $it characters.") }
        schema.maxLength?.let { if (value.length > it) return ExampleValidationIssue(message = "must NOT have more than $it characters.") }
        schema.pattern?.let { regex ->
            val matches = try {
                // Regex.matches requires the whole string to match. A pattern that fails to
                // compile is treated as a match.
                Regex(regex).matches(value)
            } catch (_: IllegalArgumentException) {
                true
            }
            if (!matches) return ExampleValidationIssue(message = "must match pattern \"$regex\".")
        }
        schema.format?.let { format ->
            if (!matchesFormat(value, format)) return ExampleValidationIssue(message = "must match format \"$format\".")
        }
        return null
    }

    /**
     * Formats other than these four are accepted without checking. date-time needs a zone offset
     * or Z, because OffsetDateTime.parse rejects a local date-time.
     */
    private fun matchesFormat(value: String, format: String): Boolean = when (format) {
        "date" -> value.isValidDate()
        "date-time" -> value.isValidDateTime()
        "email" -> EMAIL_REGEX.matches(value)
        "uuid" -> value.isValidUuid()
        else -> true
    }

    /**
     * Compares as Double and returns the first failure. A numeric exclusive bound
     * (exclusiveMinimumValue) is checked first. A boolean exclusiveMinimum makes minimum strict,
     * and the inclusive check is skipped while a numeric exclusive bound is set.
     */
    private fun validateNumberConstraints(value: Number, schema: Schema<*>): ExampleValidationIssue? {
        val number = value.toDouble()
        schema.exclusiveMinimumValue?.let {
            val bound = it.toDouble()
            if (number <= bound) return ExampleValidationIssue(message = "must be > ${bound.formatBound()}.")
        }
        schema.exclusiveMaximumValue?.let {
            val bound = it.toDouble()
            if (number >= bound) return ExampleValidationIssue(message = "must be < ${bound.formatBound()}.")
        }
        schema.minimum?.let {
            val bound = it.toDouble()
            // Example: minimum 5 with exclusiveMinimum true and value 5 yields "must be > 5.".
            if (schema.exclusiveMinimum == true && number <= bound) return ExampleValidationIssue(message = "must be > ${bound.formatBound()}.")
            if (schema.exclusiveMinimum != true && schema.exclusiveMinimumValue == null && number < bound) return ExampleValidationIssue(message = "must be >= ${bound.formatBound()}.")
        }
        schema.maximum?.let {
            val bound = it.toDouble()
            if (schema.exclusiveMaximum == true && number >= bound) return ExampleValidationIssue(message = "must be < ${bound.formatBound()}.")
            if (schema.exclusiveMaximum != true && schema.exclusiveMaximumValue == null && number > bound) return ExampleValidationIssue(message = "must be <= ${bound.formatBound()}.")
        }
        // A multipleOf of zero is ignored. The 1e-9 tolerance on the quotient lets 0.3 pass
        // multipleOf 0.1, whose quotient is 2.9999999999999996.
        schema.multipleOf?.toDouble()?.takeIf { it != 0.0 }?.let {
            val quotient = number / it
            if (abs(quotient - round(quotient)) > 1e-9) return ExampleValidationIssue(message = "must be multiple of ${it.formatBound()}.")
        }
        return null
    }

    /**
     * Used when no type is declared. Properties take precedence over items.
     */
    private fun inferType(schema: Schema<*>): String? = when {
        !schema.properties.isNullOrEmpty() -> "object"
        schema.items != null || !schema.prefixItems.isNullOrEmpty() -> "array"
        else -> null
    }

    /**
     * The types set wins over the single type field whenever the set is non-empty.
     */
    private fun getDeclaredTypes(schema: Schema<*>): List<String> {
        val types = schema.types?.toList().orEmpty()
        return if (types.isEmpty()) listOfNotNull(schema.type) else types
    }

    /**
     * A null receiver counts as not false, so a missing subschema imposes no restriction here.
     */
    private fun Schema<*>?.isFalseSchema(): Boolean = this?.booleanSchemaValue == false

    private fun String.isValidDate(): Boolean = try {
        LocalDate.parse(this)
        true
    } catch (_: DateTimeParseException) {
        false
    }

    private fun String.isValidDateTime(): Boolean = try {
        OffsetDateTime.parse(this)
        true
    } catch (_: DateTimeParseException) {
        false
    }

    private fun String.isValidUuid(): Boolean = try {
        UUID.fromString(this)
        true
    } catch (_: IllegalArgumentException) {
        false
    }

    /**
     * Decides which required properties are excused for the given direction. NEUTRAL never excuses
     * any.
     */
    private fun Schema<*>.isIgnoredInContext(direction: ExampleDirection): Boolean = when (direction) {
        ExampleDirection.REQUEST -> readOnly == true
        ExampleDirection.RESPONSE -> writeOnly == true
        ExampleDirection.NEUTRAL -> false
    }

    /**
     * isContextError recognises these issues by substring, so rewording either message breaks the
     * oneOf counting.
     */
    private fun checkContextProperty(name: String, schema: Schema<*>, direction: ExampleDirection): ExampleValidationIssue? = when (direction) {
        ExampleDirection.REQUEST -> if (schema.readOnly == true) ExampleValidationIssue(listOf(name), "`$name` property must NOT be present in request context.") else null
        ExampleDirection.RESPONSE -> if (schema.writeOnly == true) ExampleValidationIssue(listOf(name), "`$name` property must NOT be present in response context.") else null
        ExampleDirection.NEUTRAL -> null
    }

    /**
     * Only the listed keywords carry over, and the nested maps and lists are shared with the
     * source schema. Composition keywords are deliberately not copied.
     */
    private fun copySchema(schema: Schema<*>): Schema<*> = Schema<Any>().apply {
        type = schema.type
        types = schema.types
        nullable = schema.nullable
        properties = schema.properties
        items = schema.items
        required = schema.required
        additionalProperties = schema.additionalProperties
        enum = schema.enum
        prefixItems = schema.prefixItems
        minimum = schema.minimum
        maximum = schema.maximum
        exclusiveMinimum = schema.exclusiveMinimum
        exclusiveMaximum = schema.exclusiveMaximum
        exclusiveMinimumValue = schema.exclusiveMinimumValue
        exclusiveMaximumValue = schema.exclusiveMaximumValue
        multipleOf = schema.multipleOf
        dependentRequired = schema.dependentRequired
        unevaluatedProperties = schema.unevaluatedProperties
        readOnly = schema.readOnly
        writeOnly = schema.writeOnly
        pattern = schema.pattern
        format = schema.format
        minLength = schema.minLength
        maxLength = schema.maxLength
        maxItems = schema.maxItems
        extensions = schema.extensions
    }

    /**
     * For single-valued keywords the overlay wins when set. Properties and dependentRequired maps
     * are combined with the overlay winning on the same key, and required is a deduplicated union;
     * for example, base [a] plus overlay [a,b] gives [a,b]. prefixItems come from the overlay only
     * when it is non-empty.
     */
    private fun merge(base: Schema<*>, overlay: Schema<*>): Schema<*> = Schema<Any>().apply {
        type = overlay.type ?: base.type
        types = overlay.types ?: base.types
        nullable = overlay.nullable ?: base.nullable
        properties = (base.properties.orEmpty() + overlay.properties.orEmpty()).takeIf { it.isNotEmpty() }
        items = overlay.items ?: base.items
        required = (base.required.orEmpty() + overlay.required.orEmpty()).distinct().takeIf { it.isNotEmpty() }
        additionalProperties = overlay.additionalProperties ?: base.additionalProperties
        enum = overlay.enum ?: base.enum
        oneOf = overlay.oneOf
        anyOf = overlay.anyOf
        allOf = overlay.allOf
        prefixItems = if (!overlay.prefixItems.isNullOrEmpty()) overlay.prefixItems else base.prefixItems
        minimum = overlay.minimum ?: base.minimum
        maximum = overlay.maximum ?: base.maximum
        exclusiveMinimum = overlay.exclusiveMinimum ?: base.exclusiveMinimum
        exclusiveMaximum = overlay.exclusiveMaximum ?: base.exclusiveMaximum
        exclusiveMinimumValue = overlay.exclusiveMinimumValue ?: base.exclusiveMinimumValue
        exclusiveMaximumValue = overlay.exclusiveMaximumValue ?: base.exclusiveMaximumValue
        multipleOf = overlay.multipleOf ?: base.multipleOf
        dependentRequired = (base.dependentRequired.orEmpty() + overlay.dependentRequired.orEmpty()).takeIf { it.isNotEmpty() }
        unevaluatedProperties = overlay.unevaluatedProperties ?: base.unevaluatedProperties
        readOnly = overlay.readOnly ?: base.readOnly
        writeOnly = overlay.writeOnly ?: base.writeOnly
        pattern = overlay.pattern ?: base.pattern
        format = overlay.format ?: base.format
        minLength = overlay.minLength ?: base.minLength
        maxLength = overlay.maxLength ?: base.maxLength
        maxItems = overlay.maxItems ?: base.maxItems
        extensions = overlay.extensions ?: base.extensions
    }

    /**
     * Produces a copy pinned to one type and keeps the composition keywords, so each multi-type
     * attempt is a full validation of that variant.
     */
    private fun withType(schema: Schema<*>, type: String): Schema<*> = Schema<Any>().apply {
        this.type = type
        types = linkedSetOf(type)
        nullable = schema.nullable
        properties = schema.properties
        items = schema.items
        required = schema.required
        additionalProperties = schema.additionalProperties
        enum = schema.enum
        oneOf = schema.oneOf
        anyOf = schema.anyOf
        allOf = schema.allOf
        prefixItems = schema.prefixItems
        this.minimum = schema.minimum
        this.maximum = schema.maximum
        exclusiveMinimum = schema.exclusiveMinimum
        exclusiveMaximum = schema.exclusiveMaximum
        exclusiveMinimumValue = schema.exclusiveMinimumValue
        exclusiveMaximumValue = schema.exclusiveMaximumValue
        multipleOf = schema.multipleOf
        dependentRequired = schema.dependentRequired
        unevaluatedProperties = schema.unevaluatedProperties
        readOnly = schema.readOnly
        writeOnly = schema.writeOnly
        pattern = schema.pattern
        format = schema.format
        minLength = schema.minLength
        maxLength = schema.maxLength
        maxItems = schema.maxItems
        extensions = schema.extensions
    }

    /**
     * Example: types [string, null] give "string". An untyped schema with properties gives
     * "object".
     */
    private fun describeTypes(schema: Schema<*>): String = getDeclaredTypes(schema)
        .filterNot { it == "null" }
        .ifEmpty { listOfNotNull(inferType(schema)) }
        .joinToString(",")

    /**
     * 5.0 prints as "5" and 2.5 prints as "2.5", so whole-number bounds read like the schema's
     * integers.
     */
    private fun Double.formatBound(): String = if (this % 1.0 == 0.0) toInt().toString() else toString()

    /**
     * Rewrites the message so the property name leads. For example, "must be >= 1." for name "age"
     * becomes "`age` property must be >= 1.".
     */
    private fun ExampleValidationIssue.prefixPropertyPath(name: String): ExampleValidationIssue = copy(
        path = listOf(name) + path,
        message = "`$name` property ${message.removeSuffix(".")}."
    )

    private fun ExampleValidationIssue.isContextError(): Boolean =
        message.contains("must NOT be present in request context") ||
            message.contains("must NOT be present in response context")

    /**
     * Compiled once and reused by matchesFormat. The domain part must contain at least one dot.
     */
    private val EMAIL_REGEX = Regex("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+$")

    /**
     * Issues returned here are marked as schema-level and errored. They are checked ahead of the
     * value on every recursion step.
     */
    private fun validateSchemaDeclaration(schema: Schema<*>): ExampleValidationIssue? {
        if (schema.nullable == true && schema.type == null && schema.types.isNullOrEmpty()) {
            return ExampleValidationIssue(message = "\"nullable\" cannot be used without \"type\".", reportAtSchema = true, validationErrored = true)
        }
        if (schema.extensions?.containsKey("id") == true) {
            return ExampleValidationIssue(message = "NOT SUPPORTED: keyword \"id\", use \"\$id\" for schema ID.", reportAtSchema = true, validationErrored = true)
        }
        return null
    }
}
