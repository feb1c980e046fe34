/*
 * Describes a GraphQL argument an operation needs: its AST type, a value pattern, the field path
 * leading to it, an optional default, and its input key and variable name.
 */
package io.ralraro.arazzo.internal.graphql2

import graphql.language.AstPrinter
import graphql.language.Type
import io.ralraro.core.pattern.Pattern

data class GraphQLArgumentRequirement(
    val argumentName: String,
    val type: Type<*>,
    val pattern: Pattern,
    val fieldPath: List<String>,
    val defaultValue: io.ralraro.core.value.Value? = null,
    // Both the input key and the variable name default to the argument name.
    val inputKey: String = argumentName,
    val variableName: String = argumentName,
) {
    fun printType(): String = AstPrinter.printAst(type)

    fun toArgumentUse(): GraphQLArgumentUse =
        GraphQLArgumentUse(fieldPath = fieldPath, argumentName = argumentName)

    /**
     * A fresh key on each read, equal for requirements with the same path and argument name.
     */
    val bindingKey: GraphQLArgumentUse get() = toArgumentUse()
}
