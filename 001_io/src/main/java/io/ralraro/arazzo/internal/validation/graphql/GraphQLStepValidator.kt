/*
 * Groups the three GraphQL step checks behind one object: parameters against the operation's
 * variable definitions, the parsed document against the schema at the step's API source, and the
 * operation's extensions using the operation's resolver. Each method hands off to one validator
 * and returns its Result unchanged.
 */
package io.ralraro.arazzo.internal.validation.graphql

import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.validation.ValidationContext
import io.ralraro.core.Result

internal class GraphQLStepValidator(step: GraphQLStep, operation: GraphQLOperation) {
    private val extensionsValidator = ExtensionsValidator(operation.resolver)
    private val documentValidator = DocumentValidator(step.apiData.apiSource, operation.parsedDocument)
    private val parameterValidator = ParameterValidator(step, operation.operationDefinition)

    fun validateParameters(context: ValidationContext): Result {
        return parameterValidator.validate(context)
    }

    fun validateDocument(): Result {
        return documentValidator.validate()
    }

    fun validateOperation(operation: GraphQLOperationObject, context: ValidationContext): Result {
        return extensionsValidator.validate(operation, context)
    }
}
