/*
 * Turns GraphQL schema and feature data into contract-test inputs. It builds request patterns for
 * input objects, gathers the JSON object patterns reachable from a field's pattern, and runs a
 * feature's scenarios as tests. The run goes from runFeature through generateContractTests, which
 * rewrites each example row into request headers with scenarioForRow and attaches the GraphQL
 * request and response validators. Each test then runs against the executor, and its result is
 * collected into one Results object.
 */
package io.ralraro.graphql.field

import graphql.language.InputObjectTypeDefinition
import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.report.GraphQLRequestValidator
import io.ralraro.graphql.report.GraphQLResponseValidator
import io.ralraro.graphql.response.GraphQLTypes
import io.ralraro.test.ContractTest
import io.ralraro.test.TestExecutor

private const val MAX_SIZE = 500_000
private const val ONE_OF_DIRECTIVE = "oneOf"

/**
 * With the oneOf directive each field becomes its own single-key object, and any one of them
 * matches: fields a and b give {a} or {b}. Otherwise all fields form one object, and a nullable
 * field named id is keyed "id?".
 */
fun toInputPattern(definition: InputObjectTypeDefinition, fields: Map<String, Pattern>): Pattern {
    return if (definition.hasDirective(ONE_OF_DIRECTIVE)) {
        val options = fields.map { (name, pattern) -> JSONObjectPattern(mapOf(name to pattern)) }
        AnyPattern(options, typeAlias = definition.name, extensions = emptyMap())
    } else {
        // Nullable input fields may be left out.
        JSONObjectPattern(fields.mapKeys { (name, pattern) -> if (io.ralraro.graphql.response.isNullable(pattern)) "$name?" else name })
    }
}

fun Pattern.resolveJsonPatterns(resolver: Resolver): List<JSONObjectPattern> {
    return collectJsonPatterns(this, resolver.newPatterns)
}

/**
 * Walks a pattern down to the object patterns it can produce. Deferred names are looked up in
 * newPatterns, and a missing name throws ContractException. Lists yield their element's patterns.
 * For a oneOf union, only the first non-null option is followed. A union made only of deferred
 * options yields all of their objects. Any other pattern, including a mixed union or a scalar,
 * yields an empty list.
 */
fun collectJsonPatterns(pattern: Pattern, newPatterns: Map<String, Pattern>): List<JSONObjectPattern> {
    return when {
        pattern is DeferredPattern -> collectJsonPatterns(
            newPatterns[pattern.pattern] ?: throw ContractException("Can't find pattern ${pattern.pattern}"),
            newPatterns
        )
        pattern is ListPattern -> collectJsonPatterns(pattern.pattern, newPatterns)
        pattern is AnyPattern && GraphQLTypes.isOneOf(pattern) ->
            collectJsonPatterns(pattern.pattern.first { it !is NullPattern }, newPatterns)
        pattern is AnyPattern && pattern.pattern.all { it is DeferredPattern } ->
            pattern.pattern.flatMap { collectJsonPatterns(it, newPatterns) }
        pattern is JSONObjectPattern -> listOf(pattern)
        else -> emptyList()
    }
}

fun generateContractTests(feature: Feature): Sequence<ContractTest> {
    // Each scenario and example row pair is rewritten by scenarioForRow before its test is built.
    return feature.generateContractTests { scenario, row -> scenarioForRow(scenario, row) }
        .map { it.withGraphQLValidators() }
}

/**
 * The sequence is lazy, so the tests run one after another, in generation order, only when toList
 * consumes it.
 */
fun runFeature(feature: Feature, executor: TestExecutor): Results {
    return generateContractTests(feature)
        .map { (it.runTest(executor)) }
        .map { it.result }
        .toList()
        .let { Results(it) }
}

// Every example column except the request body becomes an exact-match request header.
private fun scenarioForRow(scenario: Scenario, row: Row): Scenario {
    // The result replaces the scenario's whole header pattern, so any headers the scenario
    // declared before are not kept.
    val ralraroHeaders = row.columnNames
        .filterNot { it == "(REQUEST-BODY)" }
        .associateWith { ExactValuePattern(StringValue(row.getField(it))) }
        .toMap()
        .let { HttpHeadersPattern(it) }

    return scenario.copy(httpRequestPattern = scenario.httpRequestPattern.copy(
        headersPattern = ralraroHeaders
    ))
}

/**
 * The response validator is appended to the existing ones, while the request validator is set
 * through withRequestValidator.
 */
private fun ContractTest.withGraphQLValidators(): ContractTest {
    return plusValidator(GraphQLResponseValidator())
        .withRequestValidator(GraphQLRequestValidator())
}
