/*
 * Compares an expected GraphQL response value against a query's field selection, requiring every
 * object to carry exactly the selected field names. matchResponse takes the children of the first
 * top-level field and hands them to matchValue, which dispatches on the value kind. Arrays go to
 * matchArray, which checks each element. Objects go to matchObject, which recurses back into
 * matchValue for fields with sub-selections. Results from siblings and elements are merged with
 * Result.fromResults.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.response.GraphQLField

object GraphQLFieldMatcher {
    /**
     * Checks a response body (the value of the top-level field) against the fields the query
     * selects under that field.
     */
    fun matchResponse(value: Value, fields: List<GraphQLField>, resolver: Resolver, query: String): Result {
        // Only the first top-level field is used, and nothing is checked when there are no fields
        // or nothing is selected beneath it; the query text becomes the name shown in failure
        // messages.
        val selected = fields.firstOrNull()?.children ?: return Result.Success()
        return matchValue(value, selected, resolver, query)
    }

    fun matchValue(
        value: Value,
        fields: List<GraphQLField>,
        resolver: Resolver,
        responseName: String
    ): Result {
        if(fields.isEmpty())
            return Result.Success()

        return when(value) {
            is JSONArrayValue -> matchArray(value, fields, resolver, responseName)
            is JSONObjectValue -> matchObject(value, fields, resolver, responseName)
            is NullValue -> Result.Success()
            else -> {
                // A scalar such as a string or number cannot hold sub-fields, so selecting fields
                // on it is thrown as a contract error instead of being returned as a failure.
                val expectedFieldNames = fields.joinToString(", ") { it.name }
                val actualType = value.displayableType()
                throw ContractException("Cannot query for fields named $expectedFieldNames from type $actualType")
            }
        }
    }

    fun matchObject(
        value: JSONObjectValue,
        fields: List<GraphQLField>,
        resolver: Resolver,
        responseName: String
    ) : Result {
        val schemaFields = fields.map { it.name }.toSet()
        val specFields = value.jsonObject.keys

        // The key sets must match exactly, and both kinds of mismatch are reported together; for
        // selected {id, name} and keys {id, age}, this gives unexpected 'age' and missing 'name',
        // with no recursion.
        if(schemaFields != specFields) {
            val missingFieldsResult = if(schemaFields - specFields != emptySet<String>())
                Result.Failure("Field/s '${(schemaFields - specFields).joinToString(", ")}' missing in expected response to $responseName")
            else null

            val unexpectedFieldsResult = if(specFields - schemaFields != emptySet<String>())
                Result.Failure("Unexpected field/s '${(specFields - schemaFields).joinToString(", ")}' found in expected response to $responseName")
            else null

            return Result.fromFailures(listOfNotNull(unexpectedFieldsResult, missingFieldsResult))
        }

        // Only fields with selected sub-fields need to be matched recursively
        return fields.filter { it.children.isNotEmpty() }.map {
            // getValue cannot miss here because the key sets were shown to be equal above.
            matchValue(
                value = value.jsonObject.getValue(it.name),
                fields = it.children,
                resolver = resolver,
                responseName
            )
        }.let {
            Result.fromResults(it)
        }
    }

    fun matchArray(
        value: JSONArrayValue,
        fields: List<GraphQLField>,
        resolver: Resolver,
        responseName: String
    ): Result {
        // Every element is checked against the same selection, so each object in a list must have
        // the same set of keys.
        return value.list.map { matchValue(it, fields, resolver, responseName) }.let { Result.fromResults(it) }
    }
}
