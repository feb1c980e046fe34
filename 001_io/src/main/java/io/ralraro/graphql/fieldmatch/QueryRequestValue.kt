/*
 * Wraps a JSON request body and delegates every Value member to it, except exactMatchElseType and
 * toString. exactMatchElseType reads the "query" string, parses it into an operation, and builds a
 * GraphQLRequestPattern. That pattern uses the operation's name, type and selection, the first
 * field's arguments as exact patterns, and an object pattern for the selected fields. toString
 * gives the raw JSON text.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.field.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.field.GraphQLFieldPattern
import io.ralraro.graphql.response.GraphQLField
import io.ralraro.graphql.response.GraphQLOperationFactory
import io.ralraro.graphql.response.GraphQLRequestPattern

class QueryRequestValue(val jsonValue: JSONObjectValue) : Value by jsonValue {
    override fun exactMatchElseType(): Pattern {
        // A body without a top-level "query" key throws ContractException here, before any
        // parsing.
        val graphQLQuery = jsonValue.findFirstChildByPath("query")?.toStringLiteral()
            ?: throw ContractException("Expected request body $jsonValue to contain top-level key \"query\"")

        val graphQLOperation = GraphQLOperationFactory.parse(graphQLQuery)

        val pattern = toFieldsPattern(graphQLOperation.fieldPattern)

        // An empty selection leaves no response object patterns at all, rather than one empty
        // object.
        val patterns = if (pattern.pattern.isEmpty()) emptyList() else listOf(
            pattern
        )

        // Only the first top-level field's arguments are used. In "{ a(id: 1) b(x: 2) }" only id
        // becomes a variable.
        val variables = (graphQLOperation.fields.firstOrNull()?.arguments ?: emptyMap()).mapValues { it.value.exactMatchElseType() }

        return GraphQLRequestPattern(
            variables,
            fieldName = graphQLOperation.fieldName,
            operationType = graphQLOperation.operationType,
            enumPatterns = emptyMap(),
            selectedFields = graphQLOperation.fieldPattern,
            responseObjectPatterns = patterns
        )
    }

    /**
     * Recurses into sub-selections, and each leaf field becomes a StringPattern. Arguments become
     * exact patterns with a null default. Because associate is used, a field selected twice keeps
     * only its last entry.
     */
    private fun toFieldsPattern(fields: List<GraphQLField>): JSONObjectPattern {
        val pattern = fields.associate { field ->
            field.name to GraphQLFieldPattern(
                innerPattern = if (field.subFields.isNotEmpty()) {
                    toFieldsPattern(field.subFields)
                } else {
                    StringPattern()
                },
                arguments = field.arguments.map { (argumentName, argumentValue) ->
                    argumentName to GraphQLArgumentWithDefaultValue(
                        argumentValue.exactMatchElseType(),
                        null
                    )
                }.toMap(),
            )
        }

        return JSONObjectPattern(
            pattern
        )
    }

    override fun toString(): String {
        return jsonValue.toStringLiteral()
    }
}
