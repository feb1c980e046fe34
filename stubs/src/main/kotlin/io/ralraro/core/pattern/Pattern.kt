// Stand-in for the missing shared library: io.ralraro.core.pattern.Pattern, ScalarType, SequenceType,
// SubSchemaCompositePattern, PairOfTypes, ConsumeResult, Discriminator, AdditionalProperties, Row, Examples,
// JSONExample (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.value.JSONComposite
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** A type in a contract: it matches values, generates them, parses text into them, and compares with other types. */
interface Pattern {
    val typeAlias: String?
    val typeName: String
    val pattern: Any

    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>>
    fun newBasedOn(resolver: Resolver): Sequence<Pattern>
    fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration = NegativePatternConfiguration(),
    ): Sequence<ReturnValue<Pattern>>
    fun parse(value: String, resolver: Resolver): Value
    fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes> = emptySet(),
    ): Result
    fun listOf(valueList: List<Value>, resolver: Resolver): Value

    /** Matches the first value of the list and hands back the rest. */
    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        val first = sampleData.firstOrNull()
            ?: return ConsumeResult(Result.Failure("Expected a value of type $typeName, but found none"), sampleData)
        return ConsumeResult(matches(first, resolver), sampleData.drop(1))
    }

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)

    fun patternSet(resolver: Resolver): List<Pattern> = kotlin.collections.listOf(this)

    fun parseToType(valueString: String, resolver: Resolver): Pattern = parse(valueString, resolver).exactMatchElseType()

    /** Encompasses the first of the others and hands back the rest. */
    fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes> = emptySet(),
    ): ConsumeResult<Pattern, Pattern> {
        val first = others.firstOrNull() ?: return ConsumeResult(Result.Failure(lengthError), others)
        return ConsumeResult(encompasses(first, thisResolver, otherResolver, typeStack), others.drop(1))
    }

    /** Success when one of the other patterns encompasses this one. */
    fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val results = otherPatterns.map { it.encompasses(this, otherResolver, thisResolver, typeStack) }
        return results.firstOrNull { it is Result.Success } ?: Result.fromResults(results).let {
            if (it is Result.Failure) it else Result.Failure("No type matched ${typeName}")
        }
    }

    fun toNullable(defaultValue: String?): Pattern = AnyPattern(kotlin.collections.listOf(NullPattern, this), extensions = emptyMap())

    fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String? = null): ReturnValue<Value> {
        val substituted = substitution.substitute(value)
        val result = matches(substituted, resolver)
        return if (result is Result.Failure) HasFailure(if (key != null) result.breadCrumb(key) else result) else HasValue(substituted)
    }

    fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> =
        if (value is StringValue && value.hasPatternTemplate()) HasValue(mapOf(key to value.exactMatchElseType()))
        else HasValue(emptyMap())

    /** Replaces pattern tokens such as "(string)" in the value with generated values; other values must match. */
    fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean = false): ReturnValue<Value> {
        if (value is StringValue && value.hasPatternTemplate()) {
            val tokenPattern = value.exactMatchElseType()
            val encompassed = encompasses(tokenPattern, resolver, resolver)
            if (encompassed is Result.Failure) return HasFailure(encompassed)
            return HasValue(resolver.generate(tokenPattern))
        }
        val result = matches(value, resolver)
        return if (result is Result.Failure) HasFailure(result) else HasValue(value)
    }

    fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String? = null): Pattern =
        concretePattern

    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value

    /** The value when it matches, else a generated one. */
    fun fixValue(value: Value, resolver: Resolver): Value =
        if (matches(value, resolver).isSuccess()) value else resolver.generate(this)

    fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C = visitor.rootContext): R =
        visitor.opaque(OpaquePatternCase(this, context))

    fun patternFrom(value: Value, resolver: Resolver, parseValueToType: (Value) -> Pattern): Pattern = parseValueToType(value)
}

/** Marker of the single-value types (number, boolean, date, ...). */
interface ScalarType : Pattern

/** Marker of the types that match a list of values. */
interface SequenceType : Pattern

/** A choice between sub-schemas (oneOf / anyOf). */
interface SubSchemaCompositePattern : Pattern {
    override val pattern: List<Pattern>
}

data class PairOfTypes(val typeAlias1: String?, val typeAlias2: String?)

/** The result of matching a prefix of a list, and the rest of the list. */
data class ConsumeResult<ValueType, RemainderType>(
    val result: Result = Result.Success(),
    val remainder: List<RemainderType> = emptyList(),
)

/** The property that names the alternative of a oneOf, and the names that map to types. */
data class Discriminator(val property: String, val mapping: Map<String, String> = emptyMap()) {
    internal fun alternativeFor(value: Value, alternatives: List<Pattern>, resolver: Resolver): Pattern? {
        val name = (value as? JSONObjectValue)?.jsonObject?.get(property)?.toStringLiteral() ?: return null
        val reference = mapping[name]?.substringAfterLast("/") ?: name
        return alternatives.firstOrNull { alternative ->
            val alias = (alternative.typeAlias ?: (alternative as? DeferredPattern)?.pattern)?.let { withoutPatternDelimiters(it) }
            alias == reference
        }
    }
}

/** What an object may hold besides its declared keys. */
sealed class AdditionalProperties {
    data object FreeForm : AdditionalProperties()
    data object NoAdditionalProperties : AdditionalProperties()
    data class PatternConstrained(val pattern: Pattern) : AdditionalProperties()
}

/** A row of example values, by column name. */
data class Row(
    val columnNames: List<String> = emptyList(),
    val values: List<String> = emptyList(),
    val requestBodyJSONExample: JSONExample? = null,
    val name: String = "",
    val scenarioStub: io.ralraro.mock.ScenarioStub? = null,
) {
    constructor(map: Map<String, String>) : this(map.keys.toList(), map.values.toList())

    private val cells: Map<String, String> get() = columnNames.zip(values).toMap()

    /** A column of the row, else a top-level scalar of the request body example. */
    fun containsField(key: String): Boolean = key in cells || bodyExampleScalar(key) != null

    fun getField(columnName: String): String = cells[columnName] ?: bodyExampleScalar(columnName)?.toStringLiteral()
        ?: throw ContractException("No example for $columnName")

    private fun bodyExampleScalar(key: String): io.ralraro.core.value.ScalarValue? =
        ((requestBodyJSONExample?.jsonObject as? io.ralraro.core.value.JSONObjectValue)?.jsonObject?.get(key)) as? io.ralraro.core.value.ScalarValue

    /** Reads the "(REQUEST-BODY)" column as the JSON example of the request body. */
    fun noteRequestBody(): Row {
        val body = cells["(REQUEST-BODY)"] ?: return this
        val parsed = runCatching { parsedJSON(body) }.getOrNull() as? JSONComposite ?: return this
        return copy(requestBodyJSONExample = JSONExample(parsed, this))
    }
}

data class Examples(val columnNames: List<String> = emptyList(), val rows: List<Row> = emptyList())

data class JSONExample(val jsonObject: JSONComposite, val row: Row)
