/*
 * Generates and matches GraphQL requests carried as a JSON object whose "query" entry holds a
 * query string such as "query { user(id: 5) { name } }". The pattern map holds the argument
 * patterns, and each entry of responseObjectPatterns is an alternative shape for the selection
 * set. generate builds the string from the arguments and the first response shape. matches parses
 * the string back with ExampleScenarioInput.parseQuery and checks, in order, the operation type,
 * the field name, the selection and the arguments. newBasedOn and negativeBasedOn both pass
 * through basedOnRowAndFields, which yields one copy per response shape with selectedFields
 * derived from that shape.
 */
package io.ralraro.graphql.response

import io.ktor.http.quote
import io.ralraro.core.FailureReason
import io.ralraro.core.NonGenerativeTests
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONExample
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONComposite
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.field.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.field.GraphQLFieldPattern
import io.ralraro.graphql.field.resolveJsonPatterns
import io.ralraro.graphql.fieldmatch.QueryRequestValue
import io.ralraro.graphql.values.GraphQLObjectValue

data class GraphQLRequestPattern(
    override val pattern: Map<String, Pattern> = mapOf(),
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String,
    private val operationType: String,
    private val enumPatterns: Map<String, Pattern>,
    private val selectedFields: List<GraphQLField>,
    private val responseObjectPatterns: List<JSONObjectPattern>,
    val argumentDefinitions: Map<String, GraphQLArgumentWithDefaultValue> = emptyMap()
) : Pattern {
    /**
     * This is the same map as pattern, so encompasses and basedOnRowAndFields read exactly the
     * argument patterns passed in.
     */
    val resolvedPattern: Map<String, Pattern> = pattern

    // Arguments that have a value may be left out of a generated query
    private val optionalKeys: Set<String> = argumentDefinitions
        .filterValues { it.value != null }
        .keys

    /**
     * Handles three cases: an exact JSON value is first turned into a pattern, another
     * GraphQLRequestPattern is compared part by part, and any other pattern fails.
     */
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        if (otherPattern is ExactValuePattern && otherPattern.pattern is JSONObjectValue) {
            // QueryRequestValue.exactMatchElseType turns the example into a pattern before
            // comparing; this recursive call passes no typeStack, so the default applies.
            return encompasses(
                QueryRequestValue(otherPattern.pattern as JSONObjectValue).exactMatchElseType(),
                thisResolver,
                otherResolver
            )
        }
        if (otherPattern is GraphQLRequestPattern) {
            val thisBody = resolvedPattern.jsonObjectPattern()
            val otherBody = otherPattern.resolvedPattern.jsonObjectPattern()
            // The field name is compared first, so argument patterns are compared only when both
            // requests target the same field.
            if (fieldName != otherPattern.fieldName)
                return Result.Failure(
                    thisResolver.mismatchMessages.mismatchMessage(
                        "field name $fieldName",
                        otherPattern.fieldName
                    )
                )
            val bodyResult = thisBody.encompasses(otherBody, thisResolver, otherResolver)
            if (bodyResult is Result.Failure) {
                return bodyResult
            }

            // This is plain list equality on the GraphQLField trees, so the order of fields and
            // their nesting both count.
            if (selectedFields != otherPattern.selectedFields)
                return Result.Failure("Selected fields were different")

            return Result.Success()
        }

        return Result.Failure(
            thisResolver.mismatchMessages.mismatchMessage(
                "GraphQLRequestPattern",
                otherPattern.typeAlias ?: "unknown type"
            )
        )
    }

    /**
     * The resolver is extended with enumPatterns for generating values, so enum types resolve. For
     * example, operationType "query", fieldName "user" and a pattern {id: number} could give
     * {"query": "query { user(id: 7) { name } }"}.
     */
    override fun generate(resolver: Resolver): Value {
        val resolverWithEnum = resolver.withNewPatterns(enumPatterns)

        val body = pattern.entries.joinToString(", ") { entry: Map.Entry<String, Pattern> ->
            "${entry.key}: ${entry.value.generate(resolverWithEnum).withEnumAwareness().displayableValue()}"
        }
        // With no arguments the body is empty and is kept as it is, so no empty "()" is written
        // after the field name.
        val bodyString = body.takeIf { it.trim().isNotEmpty() }?.let { "($it)" } ?: body
        // Only the first response shape is used here; the others are reached through the copies
        // built by basedOnRowAndFields.
        val selectedFieldsString = responseObjectPatterns.firstOrNull()?.let {
            " ${it.buildSelection(resolver, resolverWithEnum)}"
        } ?: ""
        val queryString =
            """{ "query": ${((operationType + " { " + fieldName + bodyString + selectedFieldsString + " }").quote())} }"""
        return parsedJSONObject(queryString)
    }

    /**
     * Writes "{ ... }" with one entry per field, e.g. "{ id friends(first: 2) { id } }". Every
     * entry must be a GraphQLFieldPattern or a ContractException is thrown. A fixed argument value
     * is used where present, otherwise one is generated. A field whose inner pattern resolves to a
     * JSON object is expanded recursively under withCyclePrevention, and a leaf gets only its
     * name.
     */
    private fun JSONObjectPattern.buildSelection(resolver: Resolver, resolverWithEnum: Resolver): String =
        "{ ${
            this.pattern.map { (name, pattern) ->
                val fieldPattern = pattern as? GraphQLFieldPattern
                    ?: throw ContractException("Expected ${pattern.pattern} to be a field type")

                val valuePattern =
                    fieldPattern.innerPattern.resolveJsonPatterns(resolver)
                        .firstOrNull()

                val argsString = fieldPattern.arguments.entries.joinToString(", ") { item ->
                    val value = item.value.value ?: item.value.pattern.generate(resolverWithEnum)
                    "${item.key}: ${value.withEnumAwareness().displayableValue()}"
                }.takeIf { it.isNotEmpty() }?.let { "($it)" } ?: ""

                Pair(
                    "${name}$argsString",
                    valuePattern?.let {
                        resolver.withCyclePrevention(it) { cycleResolver ->
                            it.buildSelection(cycleResolver, resolverWithEnum)
                        }
                    } ?: ""
                )
            }.joinToString(" ") { (first, second) ->
                "$first${if (second.isNotBlank()) " " else ""}$second"
            }
        } }"

    /**
     * JSON objects are wrapped in GraphQLObjectValue with the enum type names before
     * displayableValue is called; other values pass through unchanged.
     */
    private fun Value.withEnumAwareness(): Value =
        if (this is JSONObjectValue) GraphQLObjectValue(this, enumPatterns.keys) else this

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        TODO("Not yet implemented")
    }

    /**
     * Builds the GraphQLField tree that matches and encompasses compare against. Only arguments
     * with a fixed value are kept, and the inner pattern is resolved one hop. Objects recurse,
     * lists and AnyPattern are unwrapped, and anything else becomes a leaf, as does any entry that
     * is not a GraphQLFieldPattern.
     */
    private fun JSONObjectPattern.toSelectedFields(resolver: Resolver): List<GraphQLField> {
        return this.pattern.map { (name, pattern) ->
            when (pattern) {
                is GraphQLFieldPattern -> {
                    val arguments = pattern.arguments.entries
                        .filter { it.value.value != null }
                        .associate { it.key to it.value.value!! }
                    when (val innerPattern = pattern.innerPattern.resolvedHop(resolver)) {
                        is JSONObjectPattern -> GraphQLField(name, arguments, innerPattern.toSelectedFields(resolver))
                        is ListPattern -> innerPattern.toSelectedField(name, resolver, arguments)
                        is AnyPattern -> innerPattern.toSelectedField(name, resolver, arguments)
                        else -> GraphQLField(name, arguments, emptyList())
                    }
                }
                else -> GraphQLField(name, emptyMap(), emptyList())
            }
        }
    }

    /**
     * Unwraps the list element: an object element gives the nested fields, an AnyPattern element
     * is unwrapped again, and any other element gives a leaf.
     */
    private fun ListPattern.toSelectedField(name: String, resolver: Resolver, arguments: Map<String, Value>): GraphQLField {
        return when (val innerPattern = this.pattern.resolvedHop(resolver)) {
            is JSONObjectPattern -> GraphQLField(name, arguments, innerPattern.toSelectedFields(resolver))
            is AnyPattern -> innerPattern.toSelectedField(name, resolver, arguments)
            else -> GraphQLField(name, arguments, emptyList())
        }
    }

    /**
     * Prefers the first option that resolves to a list and then the first that resolves to an
     * object; if neither exists the field is a leaf. For example, a nullable list of objects is
     * reached through the list branch.
     */
    private fun AnyPattern.toSelectedField(name: String, resolver: Resolver, arguments: Map<String, Value>): GraphQLField {
        return this.pattern.asSequence()
            .map { it.resolvedHop(resolver) }
            .filterIsInstance<ListPattern>()
            .firstOrNull()
            ?.toSelectedField(name, resolver, arguments)
            ?: this.pattern.asSequence()
                .map { it.resolvedHop(resolver) }
                .filterIsInstance<JSONObjectPattern>()
                .firstOrNull()
                ?.let { GraphQLField(name, arguments, it.toSelectedFields(resolver)) }
                ?: GraphQLField(name, arguments, emptyList())
    }

    /**
     * Checks only the arguments object against the argument patterns, with enum types added to the
     * resolver; the operation and selection are not looked at.
     */
    fun matchesJsonValue(value: JSONObjectValue, resolver: Resolver): Result {
        val patternToCheck = pattern.jsonObjectPattern()

        val resolverWithEnum = resolver.withNewPatterns(enumPatterns)

        return patternToCheck.matches(value, resolverWithEnum)
    }

    /**
     * A QueryRequestValue is unwrapped to its JSON; any value that is not a JSON object, null
     * included, throws instead of returning a Failure.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val jsonValue = when (sampleData) {
            is QueryRequestValue -> sampleData.jsonValue
            else -> sampleData
        }

        val json = when (jsonValue) {
            is JSONObjectValue -> jsonValue
            else -> throw ContractException("Expected json object but got ${jsonValue?.toStringLiteral()}")
        }

        // A missing "query" entry also throws rather than failing.
        val query = json.findFirstChildByName("query") ?: throw ContractException("Expected query in json object ${json.toStringLiteral()}")
        val queryString = query.toStringLiteral()
        val input = ExampleScenarioInput.parseQuery(queryString)
        val requestBody: Value = input.requestBody
        val patternToCheck = pattern.jsonObjectPattern()

        // Mismatches in operation type or field name are tagged IdentifierMismatch.
        if (input.operationType != operationType)
            return Result.Failure("Expected operation $operationType but found operationType ${input.operationType}",
                failureReason = FailureReason.IdentifierMismatch)

        if (input.fieldName != fieldName)
            return Result.Failure("Expected name $fieldName but found name ${input.fieldName}",
                failureReason = FailureReason.IdentifierMismatch
            )

        // Only top-level field names are compared, and only fields the contract lacks are
        // reported. For example, with expected {id, name} and a query selecting {id, email},
        // "email" is unexpected, while the missing "name" is not reported here. The check is
        // skipped when selectedFields is empty.
        if (selectedFields.isNotEmpty()) {
            val actualFieldNames = input.selectedFields.map { it.name }.toSet()
            val expectedFieldNames = selectedFields.map { it.name }.toSet()
            val unexpectedFields = actualFieldNames - expectedFieldNames
            if (unexpectedFields.isNotEmpty()) {
                return Result.Failure(
                    "Fields ${unexpectedFields.joinToString(", ")} in the query $queryString were unexpected",
                    failureReason = FailureReason.IdentifierMismatch
                )
            }
        }

        // Each response shape is tried; one success is enough, otherwise the failures are
        // combined.
        val matchSelectedFields = responseObjectPatterns.map {
            input.selectedFields.matchSelectedFields(queryString, it, resolver, resolver.withNewPatterns(enumPatterns)).breadCrumb("SELECTED-FIELDS")
        }

        val selectedFieldMatchResult = if(matchSelectedFields.any { it is Result.Success }) {
            Result.Success()
        } else {
            Result.fromResults(matchSelectedFields)
        }

        // Arguments are matched only after the selection has passed.
        return if (selectedFieldMatchResult is Result.Failure)
            selectedFieldMatchResult
        else
            patternToCheck.matches(requestBody, resolver.withNewPatterns(enumPatterns))
    }

    /**
     * When the row carries a query example, the pattern built from it comes first. Generated
     * patterns that it already encompasses are dropped so the same request is not produced twice,
     * and entries without a value are kept because of withDefault(true).
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val requestBodyPattern = patternFromRequestBody(resolver, row)
        val response = basedOnRowAndFields(row, resolver) { patternMap, exampleRow, exampleResolver ->
            JSONObjectPattern(patternMap).newBasedOn(exampleRow, exampleResolver)
        }.filter {
            it.withDefault(true) { generatedPattern ->
                when (requestBodyPattern) { null -> true; else -> isNotEncompassing(resolver, requestBodyPattern, generatedPattern) }
            }
        }

        return when (requestBodyPattern) {
            null -> response
            else -> sequenceOf(HasValue(requestBodyPattern)) + response
        }
    }

    // True when the pattern taken from the example does not cover the generated one
    private fun isNotEncompassing(resolver: Resolver, requestBodyPattern: Pattern, generatedPattern: Pattern): Boolean {
        // This local resolver shadows the parameter so the comparison sees GraphQL types and
        // wrapped enum patterns.
        val resolver = resolver.withGraphQLTypes().wrapEnumPatterns()
        return requestBodyPattern.encompasses(generatedPattern, resolver, resolver) is Result.Failure
    }

    private fun patternFromRequestBody(
        resolver: Resolver,
        row: Row
    ): Pattern? {
        // Returns null in non-generative mode, so newBasedOn then yields only the generated
        // patterns.
        if (resolver.generation == NonGenerativeTests)
            return null

        val queryValue = row.requestBodyJSONExample?.jsonObject

        // Only an example object containing a "query" key is turned into a pattern.
        return (queryValue as? JSONObjectValue)?.jsonObject?.takeIf {
            it.containsKey("query")
        }?.let {
            QueryRequestValue(queryValue).exactMatchElseType()
        }
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> {
        // Shares the optional-key handling and the one-copy-per-response-shape expansion with
        // newBasedOn, but delegates to negativeBasedOn of JSONObjectPattern.
        return basedOnRowAndFields(row, resolver) { patternMap, exampleRow, exampleResolver ->
            JSONObjectPattern(patternMap).negativeBasedOn(exampleRow, exampleResolver)
        }.map { it.ifHasValue { it } }
    }

    /**
     * Uses an empty row and keeps only the pattern of each result.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> =
        newBasedOn(Row(), resolver).map { it.value }

    private fun basedOnRowAndFields(
        row: Row,
        resolver: Resolver,
        fn: (Map<String, Pattern>, Row, Resolver) -> Sequence<ReturnValue<Pattern>>
    ): Sequence<ReturnValue<Pattern>> {
        // This local resolver shadows the parameter and is what both fn and toSelectedFields
        // receive.
        val resolver = resolver.withGraphQLTypes().wrapEnumPatterns()
        // A "query" column is parsed, and a new row is built whose only field is "(REQUEST-BODY)",
        // with the parsed arguments as its JSON example; other rows are used unchanged. The cast
        // to JSONComposite throws if the parsed arguments are not composite JSON.
        val queryInput = if (row.containsField("query")) {
            val query = row.getField("query")
            val input = ExampleScenarioInput.parseQuery(query)
            val requestBodyValues = mapOf("(REQUEST-BODY)" to input.requestBody.toStringLiteral())

            val requestBodyRow = Row(requestBodyValues)
            input.requestBody.let { JSONExample(jsonObject = it as JSONComposite, row = requestBodyRow) }.let {
                requestBodyRow.copy(requestBodyJSONExample = it) }
        } else row

        // Keys that may be left out are marked optional with a "?" suffix
        val entries = resolvedPattern.mapKeys {
            val pattern = it.value.resolvedHop(resolver)
            // A key stays required only when its argument has no value and its pattern is not a
            // nullable AnyPattern. For example, an argument "limit" with a value becomes "limit?".
            if (it.key !in optionalKeys && (pattern !is AnyPattern || !pattern.isNullable()))
                it.key else "${it.key}?"
        }

        // The "?" suffixes are removed after generation so the copies use the real argument names
        // again. The cast assumes fn returned JSONObjectPattern values.
        val generated = fn(entries, queryInput, resolver).map {
            it.ifValue { pattern ->
                pattern as JSONObjectPattern
                pattern.copy(pattern = pattern.pattern.mapKeys { entry -> entry.key.removeSuffix("?") })
            }
        }

        // Without response shapes, each copy changes only its argument patterns.
        if (this.responseObjectPatterns.isEmpty())
            return generated.map { p -> p.ifValue { pattern -> copy(pattern = pattern.pattern) } }

        // Produces every pairing of generated argument pattern and response shape, so 2 generated
        // patterns and 3 shapes give 6 copies. Each copy keeps a single shape and recomputes
        // selectedFields from it.
        return generated.flatMap {
            this.responseObjectPatterns.asSequence()
                .map { responseObjectPattern ->
                    it.ifValue { pattern ->
                        copy(
                            pattern = pattern.pattern,
                            responseObjectPatterns = listOf(responseObjectPattern),
                            selectedFields = responseObjectPattern.toSelectedFields(resolver)
                        )
                    }
                }
        }
    }

    /**
     * The resolver is not used; the text is parsed as a JSON object.
     */
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
}
