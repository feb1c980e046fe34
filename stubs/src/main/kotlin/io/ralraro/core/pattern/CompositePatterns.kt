// Stand-in for the missing shared library: io.ralraro.core.pattern ExactValuePattern, EnumPattern, JSONObjectPattern,
// JSONArrayPattern, ListPattern, AnyPattern, AnyOfPattern, DeferredPattern, DictionaryPattern,
// QueryParameterScalarPattern, QueryParameterArrayPattern, IgnoreUnexpectedKeys (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.AnyOfPatternCase
import io.ralraro.core.pattern.fold.ConstantPatternCase
import io.ralraro.core.pattern.fold.DeferredPatternCase
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.IndexedListPatternCase
import io.ralraro.core.pattern.fold.ObjectPatternCase
import io.ralraro.core.pattern.fold.ObjectPropertyPattern
import io.ralraro.core.pattern.fold.OneOfPatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.RepeatedListPatternCase
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** Unexpected keys are never failures. */
object IgnoreUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(patternKeys: Set<String>, actualKeys: Set<String>): List<String> = emptyList()
}

private fun mismatch(pattern: Pattern, value: Value?, resolver: Resolver): Result.Failure =
    Result.Failure(resolver.mismatchMessages.typeMismatch(pattern, value))

/** Matches exactly one value. */
data class ExactValuePattern(
    override val pattern: Value,
    override val typeAlias: String? = null,
    val discriminator: Boolean = false,
) : Pattern {
    override val typeName: String get() = pattern.displayableValue()

    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData == pattern -> Result.Success()
        sampleData != null && pattern is ScalarValue && sampleData is ScalarValue && sampleData.toStringLiteral() == pattern.toStringLiteral() &&
            sampleData.javaClass == pattern.javaClass -> Result.Success()
        else -> Result.Failure(resolver.mismatchMessages.valueMismatch(pattern, sampleData))
    }

    override fun generate(resolver: Resolver): Value = pattern
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        pattern.type().negativeBasedOn(row, resolver, config)
    override fun parse(value: String, resolver: Resolver): Value = pattern.type().parse(value, resolver)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(pattern.displayableValue(), other.typeName))
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.constant(ConstantPatternCase(this, context))
}

/** One of a fixed list of values. */
data class EnumPattern(
    val values: List<Value>,
    override val typeAlias: String? = null,
    val hasNullValue: Boolean = values.any { it is NullValue },
    val mixedTypes: Boolean = values.filterNot { it is NullValue }.map { it.displayableType() }.distinct().size > 1,
) : Pattern {
    override val pattern: AnyPattern = AnyPattern(values.map { ExactValuePattern(it) }, typeAlias, extensions = emptyMap())
    override val typeName: String = "enum"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (values.any { ExactValuePattern(it).matches(sampleData, resolver).isSuccess() }) Result.Success()
        else Result.Failure(resolver.mismatchMessages.mismatchMessage("one of ${values.joinToString(", ") { it.displayableValue() }}", sampleData?.displayableValue() ?: "nothing"))

    override fun generate(resolver: Resolver): Value =
        resolver.dictionary.getValueFor(resolver.dictionaryLookupPath)?.takeIf { matches(it, resolver).isSuccess() }
            ?: values.filterNot { it is NullValue }.ifEmpty { values }.random()

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        val sample = values.firstOrNull { it !is NullValue } ?: return emptySequence()
        val outside = when (sample) {
            is StringValue -> StringValue(values.joinToString("") { it.toStringLiteral() } + "_")
            else -> null
        }
        val nulls = if (hasNullValue) emptySequence() else sequenceOf(HasValue<Pattern>(NullPattern, "enum mutated to null"))
        return nulls + (outside?.let { sequenceOf(HasValue<Pattern>(ExactValuePattern(it), "value outside the enum")) } ?: emptySequence())
    }

    override fun parse(value: String, resolver: Resolver): Value {
        val parsed = values.firstOrNull { it.toStringLiteral() == value } ?: parsedScalarValue(value)
        matches(parsed, resolver).throwOnFailure()
        return parsed
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is EnumPattern -> Result.fromResults(other.values.map { matches(it, thisResolver) })
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage("enum", other.typeName))
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.delegated(DelegatedPatternCase(this, context, pattern, AnyPattern::class.java) { given ->
            copy(values = (given as AnyPattern).pattern.mapNotNull { (it as? ExactValuePattern)?.pattern })
        })
}

data class JSONObjectPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    override val typeAlias: String? = null,
    val minProperties: Int? = null,
    val maxProperties: Int? = null,
    val additionalProperties: AdditionalProperties = AdditionalProperties.NoAdditionalProperties,
    val propertyPointers: Map<String, String> = emptyMap(),
) : Pattern {
    override val typeName: String = "json object"

    /** The pattern of a key, whether declared required ("key") or optional ("key?"). */
    fun patternForKey(key: String): Pattern? = pattern[key] ?: pattern["$key?"]

    internal fun additionalPropertiesPattern(): Pattern? = when (additionalProperties) {
        is AdditionalProperties.PatternConstrained -> additionalProperties.pattern
        AdditionalProperties.FreeForm -> AnythingPattern
        AdditionalProperties.NoAdditionalProperties -> null
    }

    private fun keyResolver(key: String, valuePattern: Pattern, resolver: Resolver): Resolver =
        resolver.updateLookupPath(typeAlias, KeyWithPattern(key, valuePattern))

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch(this, sampleData, resolver)
        val actual = sampleData.jsonObject
        val keyCheck = resolver.findKeyErrorCheck
        val failures = mutableListOf<Result.Failure>()

        keyCheck.missingKeys(pattern.keys, actual.keys).forEach { key ->
            failures += Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("key", key), breadCrumb = key)
        }
        val extraKeys = actual.keys.filter { key -> pattern.keys.none { withoutOptionality(it) == key } }
        when (additionalProperties) {
            AdditionalProperties.NoAdditionalProperties ->
                keyCheck.unexpectedKeys(pattern.keys, extraKeys.toSet()).forEach { key ->
                    failures += Result.Failure(resolver.mismatchMessages.unexpectedKey("key", key), breadCrumb = key)
                }
            is AdditionalProperties.PatternConstrained -> extraKeys.forEach { key ->
                val result = additionalProperties.pattern.matches(actual.getValue(key), resolver)
                if (result is Result.Failure) failures += result.breadCrumb(key)
            }
            AdditionalProperties.FreeForm -> {}
        }
        pattern.forEach { (patternKey, valuePattern) ->
            val key = withoutOptionality(patternKey)
            val value = actual[key] ?: return@forEach
            if (isOptional(patternKey) && resolver.matchOptionalKeysWithNoValue && (value is EmptyString || (value is StringValue && value.string.isEmpty()))) return@forEach
            val result = valuePattern.matches(value, keyResolver(key, valuePattern, resolver))
            if (result is Result.Failure) failures += result.breadCrumb(key)
        }
        minProperties?.let { if (actual.size < it) failures += Result.Failure("Expected at least $it properties, found ${actual.size}") }
        maxProperties?.let { if (actual.size > it) failures += Result.Failure("Expected at most $it properties, found ${actual.size}") }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): JSONObjectValue =
        JSONObjectValue(pattern.entries.mapNotNull { (patternKey, valuePattern) ->
            val key = withoutOptionality(patternKey)
            val generated = attempt(breadCrumb = key) {
                if (isOptional(patternKey)) {
                    try {
                        keyResolver(key, valuePattern, resolver).generate(valuePattern)
                    } catch (e: ContractException) {
                        if (e.isCycle) null else throw e
                    }
                } else keyResolver(key, valuePattern, resolver).generate(valuePattern)
            }
            generated?.let { key to it }
        }.toMap())

    /** Keys the row's request body example gives a value for take that value exactly. */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val example = (row.requestBodyJSONExample?.jsonObject as? JSONObjectValue)?.jsonObject.orEmpty()
        val withExamples = pattern.mapValues { (key, valuePattern) ->
            when (val value = example[withoutOptionality(key)]) {
                null -> valuePattern
                is ScalarValue -> ExactValuePattern(value)
                else -> value.exactMatchElseType()
            }
        }
        return forEachKeyCombinationIn(withExamples, row) { keys -> sequenceOf(HasValue(copy(pattern = keys.mapKeys { withoutOptionality(it.key) }))) }
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = newBasedOn(Row(), resolver).map { it.value }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        val withoutMandatoryKeys = pattern.keys.filterNot { isOptional(it) }.asSequence().map { key ->
            HasValue<Pattern>(copy(pattern = pattern - key), "mandatory key \"$key\" removed")
        }
        val mutatedValues = pattern.entries.asSequence().flatMap { (key, valuePattern) ->
            val hop = runCatching { resolvedHop(valuePattern, resolver) }.getOrNull()
            if (hop == null || hop is JSONObjectPattern || hop is ListPattern) emptySequence()
            else valuePattern.negativeBasedOn(row, resolver, config).map { mutated ->
                mutated.ifValue { copy(pattern = pattern + (key to it)) as Pattern }.breadCrumb(withoutOptionality(key))
            }
        }
        return withoutMandatoryKeys + mutatedValues
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        val pair = PairOfTypes(typeAlias, other.typeAlias)
        if (typeAlias != null && pair in typeStack) return Result.Success()
        return when (other) {
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            is AnyPattern -> Result.fromResults(other.pattern.map { encompasses(it, thisResolver, otherResolver, typeStack + pair) })
            is JSONObjectPattern -> {
                val failures = mutableListOf<Result.Failure>()
                pattern.forEach { (patternKey, valuePattern) ->
                    val key = withoutOptionality(patternKey)
                    val otherKey = other.pattern.keys.firstOrNull { withoutOptionality(it) == key }
                    when {
                        otherKey == null && !isOptional(patternKey) ->
                            failures += Result.Failure(thisResolver.mismatchMessages.expectedKeyWasMissing("key", key), breadCrumb = key)
                        otherKey != null && !isOptional(patternKey) && isOptional(otherKey) ->
                            failures += Result.Failure(thisResolver.mismatchMessages.expectedKeyWasMissing("key", key), breadCrumb = key)
                        otherKey != null -> {
                            val result = valuePattern.encompasses(other.pattern.getValue(otherKey), thisResolver, otherResolver, typeStack + pair)
                            if (result is Result.Failure) failures += result.breadCrumb(key)
                        }
                    }
                }
                if (additionalProperties == AdditionalProperties.NoAdditionalProperties) {
                    other.pattern.keys.map { withoutOptionality(it) }
                        .filter { key -> pattern.keys.none { withoutOptionality(it) == key } }
                        .forEach { key -> failures += Result.Failure(thisResolver.mismatchMessages.unexpectedKey("key", key), breadCrumb = key) }
                }
                if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
            }
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        if (value !is JSONObjectValue) return value
        val mandatory = pattern.keys.filterNot { isOptional(it) }.toSet()
        return JSONObjectValue(value.jsonObject.filterKeys { it in mandatory }.mapValues { (key, child) ->
            pattern[key]?.let { resolvedHop(it, resolver).eliminateOptionalKey(child, resolver) } ?: child
        })
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> {
        if (value is StringValue && value.hasPatternTemplate()) return super.fillInTheBlanks(value, resolver, removeExtraKeys)
        if (value !is JSONObjectValue) return HasFailure(mismatch(this, value, resolver))
        val filled = mutableMapOf<String, Value>()
        pattern.forEach { (patternKey, valuePattern) ->
            val key = withoutOptionality(patternKey)
            val existing = value.jsonObject[key]
            when {
                existing != null -> when (val child = valuePattern.fillInTheBlanks(existing, keyResolver(key, valuePattern, resolver), removeExtraKeys)) {
                    is HasValue -> filled[key] = child.value
                    is HasFailure -> return HasFailure(child.failure.breadCrumb(key))
                    is HasException -> return child.breadCrumb(key).cast()
                }
                !isOptional(patternKey) -> filled[key] = keyResolver(key, valuePattern, resolver).generate(valuePattern)
            }
        }
        if (!removeExtraKeys) value.jsonObject.filterKeys { it !in filled }.forEach { (k, v) -> filled[k] = v }
        return HasValue(JSONObjectValue(filled))
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        if (value !is JSONObjectValue) return resolver.generate(this)
        return JSONObjectValue(pattern.entries.mapNotNull { (patternKey, valuePattern) ->
            val key = withoutOptionality(patternKey)
            val existing = value.jsonObject[key]
            when {
                existing != null -> key to valuePattern.fixValue(existing, keyResolver(key, valuePattern, resolver))
                isOptional(patternKey) -> null
                else -> key to keyResolver(key, valuePattern, resolver).generate(valuePattern)
            }
        }.toMap())
    }

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.objectProperties(
            ObjectPatternCase(
                this,
                context,
                pattern.map { (key, value) -> ObjectPropertyPattern(withoutOptionality(key), value, !isOptional(key)) },
            ) { properties -> copy(pattern = properties.associate { (if (it.required) it.name else "${it.name}?") to it.pattern }) }
        )
}

/** An array whose items each match the item pattern. */
data class ListPattern(
    override val pattern: Pattern,
    override val typeAlias: String? = null,
    val minItems: Int? = null,
    val maxItems: Int? = null,
) : Pattern, SequenceType {
    override val typeName: String = "list"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch(this, sampleData, resolver)
        minItems?.let { if (sampleData.list.size < it) return Result.Failure("Expected at least $it items, found ${sampleData.list.size}") }
        maxItems?.let { if (sampleData.list.size > it) return Result.Failure("Expected at most $it items, found ${sampleData.list.size}") }
        val itemResolver = resolver.updateLookupPathForArrayItem(this, pattern)
        val failures = sampleData.list.mapIndexedNotNull { index, item ->
            (pattern.matches(item, itemResolver) as? Result.Failure)?.breadCrumb("[$index]")
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): Value {
        val itemResolver = resolver.updateLookupPathForArrayItem(this, pattern)
        resolver.dictionary.getValueFor(resolver.dictionaryLookupPath)?.let { if (matches(it, resolver).isSuccess()) return it }
        val count = maxOf(minItems ?: 1, minOf(maxItems ?: 2, 2))
        val items = (0 until count).mapNotNull { index ->
            try {
                attempt(breadCrumb = "[$index]") { itemResolver.generate(pattern) }
            } catch (e: ContractException) {
                if (e.isCycle && (minItems ?: 0) == 0) null else throw e
            }
        }
        return JSONArrayValue(items)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        pattern.newBasedOn(row, resolver.updateLookupPathForArrayItem(this, pattern)).map { item -> item.ifValue { copy(pattern = it) as Pattern } }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.newBasedOn(resolver).map { copy(pattern = it) }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        sequenceOf(HasValue<Pattern>(NullPattern, "list mutated to null"), HasValue<Pattern>(StringPattern(), "list mutated to string"))

    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is ListPattern -> pattern.encompasses(other.pattern, thisResolver, otherResolver, typeStack)
            is JSONArrayPattern -> Result.fromResults(other.pattern.map { pattern.encompasses(it, thisResolver, otherResolver, typeStack) })
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun fixValue(value: Value, resolver: Resolver): Value =
        if (value is JSONArrayValue) JSONArrayValue(value.list.map { pattern.fixValue(it, resolver) }) else resolver.generate(this)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.repeatedList(RepeatedListPatternCase(this, context, pattern) { copy(pattern = it) })
}

/** An array with one pattern per position. */
data class JSONArrayPattern(
    override val pattern: List<Pattern> = emptyList(),
    override val typeAlias: String? = null,
) : Pattern, SequenceType {
    override val typeName: String = "json array"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch(this, sampleData, resolver)
        if (pattern.isEmpty()) return Result.Success()
        if (pattern.size != sampleData.list.size)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("array of ${pattern.size} items", "array of ${sampleData.list.size} items"))
        val failures = pattern.zip(sampleData.list).mapIndexedNotNull { index, (itemPattern, item) ->
            (itemPattern.matches(item, resolver) as? Result.Failure)?.breadCrumb("[$index]")
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): Value =
        JSONArrayValue(pattern.mapIndexed { index, item -> attempt(breadCrumb = "[$index]") { resolver.generate(item) } })

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        sequenceOf(HasValue<Pattern>(NullPattern, "array mutated to null"))
    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is JSONArrayPattern ->
                if (other.pattern.size != pattern.size) Result.Failure(thisResolver.mismatchMessages.mismatchMessage("array of ${pattern.size} items", "array of ${other.pattern.size} items"))
                else Result.fromResults(pattern.zip(other.pattern).mapIndexed { i, (a, b) -> a.encompasses(b, thisResolver, otherResolver, typeStack).breadCrumb("[$i]") })
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.indexedList(IndexedListPatternCase(this, context, pattern) { copy(pattern = it) })
}

private fun alternativesMatch(self: Pattern, alternatives: List<Pattern>, discriminator: Discriminator?, sampleData: Value?, resolver: Resolver): Result {
    if (sampleData != null) discriminator?.alternativeFor(sampleData, alternatives, resolver)?.let { chosen ->
        return chosen.matches(sampleData, resolver)
    }
    val results = alternatives.map { it.matches(sampleData, resolver) }
    if (results.any { it is Result.Success }) return Result.Success()
    val failures = results.filterIsInstance<Result.Failure>()
    return if (failures.size == 1) failures.single()
    else Result.Failure(
        resolver.mismatchMessages.typeMismatch(self, sampleData),
        causes = failures.map { Result.FailureCause(cause = it) },
    )
}

private fun alternativesGenerate(alternatives: List<Pattern>, resolver: Resolver): Value {
    val candidates = alternatives.filterNot { it is NullPattern }.ifEmpty { alternatives }
    var lastError: ContractException? = null
    for (candidate in candidates) {
        try {
            return resolver.generate(candidate)
        } catch (e: ContractException) {
            lastError = e
        }
    }
    if (alternatives.any { it is NullPattern }) return NullValue
    throw lastError ?: ContractException("No alternative to generate from")
}

/** One of several types (oneOf, or a nullable type as AnyPattern(listOf(NullPattern, t))). */
data class AnyPattern(
    override val pattern: List<Pattern>,
    override val typeAlias: String? = null,
    val discriminator: Discriminator? = null,
    val extensions: Map<String, Any> = emptyMap(),
    val data: Map<String, Any> = emptyMap(),
) : SubSchemaCompositePattern {
    override val typeName: String get() = pattern.joinToString(" or ") { it.typeAlias?.let(::withoutPatternDelimiters) ?: it.typeName }

    fun isDiscriminatorPresent(): Boolean = discriminator != null

    fun hasMultipleDiscriminatorValues(): Boolean = (discriminator?.mapping?.size ?: 0) > 1

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        alternativesMatch(this, claimants((sampleData as? JSONObjectValue)?.jsonObject?.keys.orEmpty(), resolver), discriminator, sampleData, resolver)

    private fun keysOf(alternative: Pattern, resolver: Resolver): List<String> =
        (resolvedHop(alternative, resolver) as? JSONObjectPattern)?.pattern?.keys?.map(::withoutOptionality).orEmpty()

    /**
     * The alternatives that may take these keys: one that declares keys doesn't take a key only other alternatives
     * declare (all of them when none takes every key, as anyOf allows).
     */
    private fun claimants(keys: Collection<String>, resolver: Resolver): List<Pattern> {
        if (keys.isEmpty()) return pattern
        val declared = pattern.map { keysOf(it, resolver) }
        val claimed = keys.filter { key -> declared.any { key in it } }
        return pattern.filterIndexed { i, _ -> declared[i].isEmpty() || declared[i].containsAll(claimed) }.ifEmpty { pattern }
    }

    override fun generate(resolver: Resolver): Value = alternativesGenerate(pattern, resolver)

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        pattern.asSequence().flatMap { it.newBasedOn(row, resolver) }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.asSequence().flatMap { it.newBasedOn(resolver) }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        val nullable = pattern.any { it is NullPattern }
        return pattern.filterNot { it is NullPattern }.asSequence()
            .flatMap { it.negativeBasedOn(row, resolver, config) }
            .filterNot { nullable && it is HasValue && it.value is NullPattern }
            .filterNot { it is HasValue && matches(runCatching { it.value.generate(resolver) }.getOrNull(), resolver).isSuccess() }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        val errors = mutableListOf<Throwable>()
        for (alternative in pattern) {
            try {
                val parsed = alternative.parse(value, resolver)
                if (alternative.matches(parsed, resolver).isSuccess()) return parsed
            } catch (e: Exception) {
                errors += e
            }
        }
        throw ContractException("Could not parse \"$value\" as $typeName")
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val others = when (val other = resolvedHop(otherPattern, otherResolver)) {
            is AnyPattern -> other.pattern
            else -> kotlin.collections.listOf(other)
        }
        return Result.fromResults(others.map { other ->
            val results = claimants(keysOf(other, otherResolver), thisResolver).map { it.encompasses(other, thisResolver, otherResolver, typeStack) }
            results.firstOrNull { it is Result.Success } ?: results.firstOrNull()
            ?: Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        })
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun fixValue(value: Value, resolver: Resolver): Value =
        if (matches(value, resolver).isSuccess()) value else generate(resolver)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.oneOf(OneOfPatternCase(this, context, pattern, discriminator) { copy(pattern = it) })
}

/** anyOf: matches when at least one of the types matches. */
data class AnyOfPattern(
    override val pattern: List<Pattern>,
    override val typeAlias: String? = null,
    val discriminator: Discriminator? = null,
) : SubSchemaCompositePattern {
    override val typeName: String get() = pattern.joinToString(" or ") { it.typeAlias?.let(::withoutPatternDelimiters) ?: it.typeName }

    override fun matches(sampleData: Value?, resolver: Resolver): Result = alternativesMatch(this, pattern, discriminator, sampleData, resolver)
    override fun generate(resolver: Resolver): Value = alternativesGenerate(pattern, resolver)
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = pattern.asSequence().flatMap { it.newBasedOn(row, resolver) }
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.asSequence().flatMap { it.newBasedOn(resolver) }
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        AnyPattern(pattern, typeAlias, discriminator).negativeBasedOn(row, resolver, config)
    override fun parse(value: String, resolver: Resolver): Value = AnyPattern(pattern, typeAlias, discriminator).parse(value, resolver)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        AnyPattern(pattern, typeAlias, discriminator).encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R =
        visitor.anyOf(AnyOfPatternCase(this, context, pattern, discriminator) { copy(pattern = it) })
}

/** A reference to a named type, e.g. "(Person)"; the resolver holds the pattern it names. */
data class DeferredPattern(override val pattern: String, val key: String? = null) : Pattern {
    override val typeAlias: String get() = withPatternDelimiters(pattern)
    override val typeName: String get() = withoutPatternDelimiters(pattern)

    private fun <T> resolved(resolver: Resolver, fn: (Pattern, Resolver) -> T): T =
        resolver.withCyclePrevention(this) { cycleResolver -> fn(resolvedHop(this, cycleResolver), cycleResolver) }

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        resolvedHop(this, resolver).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = resolved(resolver) { p, r -> r.generate(p) }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = resolved(resolver) { p, r -> p.newBasedOn(row, r) }
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = resolved(resolver) { p, r -> p.newBasedOn(r) }
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        resolved(resolver) { p, r -> p.negativeBasedOn(row, r, config) }
    override fun parse(value: String, resolver: Resolver): Value = resolvedHop(this, resolver).parse(value, resolver)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        // The resolved patterns guard against cycles themselves: adding this pair here would make an
        // object pattern of the same alias look already compared and pass unchecked.
        return resolvedHop(this, thisResolver).encompasses(resolvedHop(otherPattern, otherResolver), thisResolver, otherResolver, typeStack)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun fixValue(value: Value, resolver: Resolver): Value = resolvedHop(this, resolver).fixValue(value, resolver)
    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> =
        resolvedHop(this, resolver).fillInTheBlanks(value, resolver, removeExtraKeys)
    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = resolvedHop(this, resolver).eliminateOptionalKey(value, resolver)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.deferred(DeferredPatternCase(this, context))
}

/** An object with any keys, each value of one type. */
data class DictionaryPattern(val keyPattern: Pattern = StringPattern(), val valuePattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override val typeName: String = "dictionary"
    override val pattern: Any get() = valuePattern

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch(this, sampleData, resolver)
        return Result.fromResults(sampleData.jsonObject.map { (key, value) -> valuePattern.matches(value, resolver).breadCrumb(key) })
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(mapOf(keyPattern.generate(resolver).toStringLiteral() to resolver.generate(valuePattern)))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        sequenceOf(HasValue<Pattern>(NullPattern, "dictionary mutated to null"))
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is DictionaryPattern -> valuePattern.encompasses(other.valuePattern, thisResolver, otherResolver, typeStack)
            is JSONObjectPattern -> Result.fromResults(other.pattern.map { (k, v) -> valuePattern.encompasses(v, thisResolver, otherResolver, typeStack).breadCrumb(withoutOptionality(k)) })
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
}

/** A query parameter with a single value; behaves as its pattern. */
data class QueryParameterScalarPattern(override val pattern: Pattern) : Pattern by pattern

/** A query parameter that may repeat; each value matches the pattern. */
data class QueryParameterArrayPattern(override val pattern: List<Pattern>, val parameterName: String = "") : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "query parameter array"

    private val itemPattern: Pattern get() = pattern.firstOrNull() ?: StringPattern()

    override fun matches(sampleData: Value?, resolver: Resolver): Result = when (sampleData) {
        is JSONArrayValue -> Result.fromResults(sampleData.list.map { itemPattern.matches(it, resolver) })
        else -> itemPattern.matches(sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(kotlin.collections.listOf(resolver.generate(itemPattern)))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        itemPattern.negativeBasedOn(row, resolver, config)
    override fun parse(value: String, resolver: Resolver): Value = itemPattern.parse(value, resolver)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        val otherItem = if (other is QueryParameterArrayPattern) other.itemPattern else other
        return itemPattern.encompasses(otherItem, thisResolver, otherResolver, typeStack)
    }
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
}
