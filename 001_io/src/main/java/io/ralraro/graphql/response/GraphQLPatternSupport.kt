package io.ralraro.graphql.response

import graphql.language.Document
import graphql.language.Field
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.values.BareValue
import io.ralraro.graphql.field.resolveJsonPatterns

/**
 * A path of tokens read from the front, one token at a time.
 */
class FieldPath<T>(private val tokens: List<T>) {
    /** The first token and the path after it, or null when the path is empty. */
    fun popHead(): Pair<T, FieldPath<T>>? = tokens.firstOrNull()?.let { it to FieldPath(tokens.drop(1)) }

    fun remaining(): List<T> = tokens
}

/**
 * Narrows a response pattern to the fields a query selects.
 */
internal object SelectionPatternBuilder {
    fun build(pattern: Pattern, selectedFields: List<Field>, document: Document, resolver: Resolver): Pattern =
        GraphQLPatternVisitor(document, resolver).visitWithFields(pattern, selectedFields)
}

/**
 * Adds patterns to the ones a resolver already has.
 */
internal object PatternMerger {
    fun merge(resolver: Resolver, patterns: Map<String, Pattern>): Resolver =
        resolver.copy(newPatterns = resolver.newPatterns + patterns)
}

/**
 * True when the pattern accepts null, i.e. it is an AnyPattern with a NullPattern alternative.
 */
fun isNullable(pattern: Pattern): Boolean = pattern is AnyPattern && pattern.pattern.any { it is NullPattern }

/**
 * An enum of a GraphQL schema: values are generated bare (unquoted in a query) and a bare value
 * matches by its text.
 */
data class EnumPatternWrapper(val enumPattern: EnumPattern) : Pattern by enumPattern {
    override fun generate(resolver: Resolver): Value {
        val generated = enumPattern.generate(resolver)
        return if (generated is StringValue) BareValue(generated) else generated
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        enumPattern.matches(if (sampleData is BareValue) sampleData.string else sampleData, resolver)
}

/**
 * A custom scalar of a GraphQL schema: any scalar value matches, and a string is generated.
 */
data class GraphQLScalarPattern(val innerPattern: Pattern? = null) : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "scalar"
    override val pattern: Any = innerPattern ?: "(scalar)"
    val isDoubleFormat: Boolean = false

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        innerPattern?.let { return it.matches(sampleData, resolver) }
        return if (sampleData is ScalarValue) Result.Success()
        else Result.Failure(resolver.mismatchMessages.typeMismatch("scalar", sampleData?.toStringLiteral(), sampleData?.displayableType()))
    }

    override fun generate(resolver: Resolver): Value = (innerPattern ?: StringPattern()).generate(resolver)

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        if (otherPattern is GraphQLScalarPattern || otherPattern is StringPattern) Result.Success()
        else Result.Failure("Expected a scalar, got ${otherPattern.typeName}")

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = io.ralraro.core.value.JSONArrayValue(valueList)
}

/**
 * Resolver forms used while GraphQL requests and responses are matched and generated.
 */
internal fun Resolver.applyRequestContext(): Resolver = ResolverTransforms.applyRequestContext(this)

/** Object patterns become GraphQL response objects (the selection decides their keys) with optional keys. */
internal fun Resolver.addOptionalKeys(): Resolver =
    ResolverTransforms.wrapObjectPatternsForResolver(ResolverTransforms.makeResolverKeysOptional(this))

internal fun Resolver.withGraphQLTypes(): Resolver = ResolverTransforms.wrapObjectPatternsForResolver(this)

/** Arguments of a response are matched as given: the resolver is used unchanged. */
internal fun Resolver.partialArguments(): Resolver = this

internal fun Resolver.wrapEnumPatterns(): Resolver = ResolverEnumTransforms.wrapEnumPatterns(this)

/** The arguments as an object pattern; nullable arguments may be left out. */
internal fun Map<String, Pattern>.jsonObjectPattern(): io.ralraro.core.pattern.JSONObjectPattern =
    io.ralraro.core.pattern.JSONObjectPattern(mapKeys { (name, pattern) -> if (isNullable(pattern) && !name.endsWith("?")) "$name?" else name })

/**
 * Checks the fields a query selects against an object pattern: each field must be declared,
 * its arguments must match the declared argument types (arguments that are nullable or have a
 * default may be left out), and fields selected under it must match its object type.
 */
internal fun List<GraphQLField>.matchSelectedFields(
    query: String,
    objectPattern: io.ralraro.core.pattern.JSONObjectPattern,
    resolver: Resolver,
    resolverWithEnum: Resolver
): Result {
    if (isEmpty()) return Result.Failure("Fields must be selected on ${objectPattern.typeAlias ?: "an object"} in the query $query")
    val results = filter { it.name != "__typename" }.map { field ->
        val declared = objectPattern.pattern[field.name] ?: objectPattern.pattern["${field.name}?"]
            ?: return@map Result.Failure("Field ${field.name} in the query $query is not declared in ${objectPattern.typeAlias ?: "the type"}")
        val fieldPattern = declared as? io.ralraro.graphql.field.GraphQLFieldPattern
        val argumentResult = fieldPattern?.let {
            val argumentPatterns = it.arguments.entries.associate { (name, argument) ->
                val optional = isNullable(argument.pattern) || argument.value != null
                (if (optional) "$name?" else name) to argument.pattern
            }
            io.ralraro.core.pattern.JSONObjectPattern(argumentPatterns)
                .matches(io.ralraro.core.value.JSONObjectValue(field.arguments), resolverWithEnum)
        } ?: Result.Success()
        val objectPatterns = (fieldPattern?.innerPattern ?: declared).resolveJsonPatterns(resolver)
        val childResult = when {
            field.children.isEmpty() && objectPatterns.isNotEmpty() -> Result.Failure("Fields must be selected on ${field.name}")
            field.children.isEmpty() -> Result.Success()
            objectPatterns.isEmpty() -> Result.Failure("Field ${field.name} is not an object, so fields cannot be selected on it")
            else -> objectPatterns.map { field.children.matchSelectedFields(query, it, resolver, resolverWithEnum) }
                .let { childResults -> childResults.firstOrNull { it is Result.Success } ?: Result.fromResults(childResults) }
        }
        Result.fromResults(listOf(argumentResult, childResult)).breadCrumb(field.name)
    }
    return Result.fromResults(results)
}

fun AnyPattern.isNullable(): Boolean = isNullable(this as Pattern)

/** Adds patterns to the resolver, with enum patterns wrapped so that enum values are written bare. */
internal fun Resolver.withNewPatterns(morePatterns: Map<String, Pattern>): Resolver =
    ResolverEnumTransforms.applyNewPatterns(this, morePatterns)
