package io.ralraro.graphql.response

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.StringValue
import graphql.language.VariableReference
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.values.BareValue

/**
 * Conversions between graphql-java literal values and the program's values.
 */
object GraphQLTypes {
    fun toRalraroValue(value: graphql.language.Value<*>): Value = resolveValue(value, emptyMap())

    /**
     * A variable reference takes its value from variables; an unbound variable becomes null.
     * Enum literals become bare values (written unquoted).
     */
    fun resolveValue(value: graphql.language.Value<*>, variables: Map<String, Value>): Value = when (value) {
        is IntValue -> NumberValue(value.value)
        is FloatValue -> NumberValue(value.value)
        is StringValue -> io.ralraro.core.value.StringValue(value.value)
        is BooleanValue -> io.ralraro.core.value.BooleanValue(value.isValue)
        is EnumValue -> BareValue(io.ralraro.core.value.StringValue(value.name))
        is NullValue -> io.ralraro.core.value.NullValue
        is ArrayValue -> JSONArrayValue(value.values.map { resolveValue(it, variables) })
        is ObjectValue -> JSONObjectValue(value.objectFields.associate { it.name to resolveValue(it.value, variables) })
        is VariableReference -> variables[value.name] ?: io.ralraro.core.value.NullValue
        else -> throw ContractException("GraphQL value $value not recognized")
    }

    /**
     * True for a oneOf choice: an AnyPattern with a single alternative beside null.
     */
    fun isOneOf(pattern: AnyPattern): Boolean = pattern.pattern.count { it !is NullPattern } == 1
}
