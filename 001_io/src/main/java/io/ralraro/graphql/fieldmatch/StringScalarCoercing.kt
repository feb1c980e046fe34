/*
 * Implements graphql-java's Coercing so a scalar takes any value without checks. Each of
 * serialize, parseValue and parseLiteral passes its input to a matching helper, and each helper
 * returns the input's toString. Every result is therefore a String.
 */
package io.ralraro.graphql.fieldmatch

import graphql.schema.Coercing

/**
 * Scalar coercing that converts every value to its string form
 * without any validation.
 */
class StringScalarCoercing : Coercing<Any, Any> {
    fun serializeToString(dataFetcherResult: Any): String {
        return dataFetcherResult.toString()
    }

    fun parseValueToString(input: Any): String {
        return input.toString()
    }

    fun parseLiteralToString(input: Any): String {
        return input.toString()
    }

    override fun serialize(dataFetcherResult: Any): Any {
        return serializeToString(dataFetcherResult)
    }

    override fun parseValue(input: Any): Any {
        return parseValueToString(input)
    }

    override fun parseLiteral(input: Any): Any {
        return parseLiteralToString(input)
    }
}
