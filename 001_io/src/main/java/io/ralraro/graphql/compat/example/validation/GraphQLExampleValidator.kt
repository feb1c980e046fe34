package io.ralraro.graphql.compat.example.validation

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.compat.example.GraphQLExampleMismatchException
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.stub.RequestContext
import java.io.File

/**
 * Checks an example against the operations of the given features: its request must match the
 * arguments and selection of an operation, and its response the fields that request selects.
 */
object GraphQLExampleValidator {
    /**
     * Throws when the example is invalid. An example no operation accepts throws with a
     * GraphQLExampleMismatchException as its cause. With failFast, the first feature holding the
     * operation decides.
     */
    fun validate(example: GraphQLExample, file: File, features: List<Feature>, failFast: Boolean = false) {
        val request = example.httpRequest()
        val requestFailures = mutableListOf<Result>()
        val candidates = features.flatMap { it.scenarios }.filter { scenario ->
            val result = runCatching { scenario.httpRequestPattern.body.matches(request.body, scenario.resolver) }
                .getOrElse { Result.Failure(it.message ?: it.toString()) }
            if (result !is Result.Success && result.isIdentifierMismatch().not()) requestFailures.add(result.breadCrumb(scenario.name))
            result is Result.Success
        }

        if (candidates.isEmpty()) {
            if (requestFailures.isNotEmpty())
                throw ContractException("The request of example ${file.name} is invalid:\n${Result.fromResults(requestFailures).reportString()}")
            throw Exception(
                "Example ${file.name} does not match any operation",
                GraphQLExampleMismatchException("No operation named ${example.operationType} ${example.operationName} takes the request in ${file.name}")
            )
        }

        val results = candidates.let { if (failFast) it.take(1) else it }.map { scenario ->
            val plainRequest = request.copy(body = (request.body as? io.ralraro.graphql.fieldmatch.QueryRequestValue)?.jsonValue ?: request.body)
            val resolver = scenario.resolver.copy(context = RequestContext(plainRequest))
            scenario.httpResponsePattern.body.matches(example.httpResponse().body, resolver).breadCrumb("RESPONSE.BODY")
        }
        if (results.none { it is Result.Success })
            throw ContractException("The response of example ${file.name} is invalid:\n${Result.fromResults(results).reportString()}")
    }

    private fun Result.isIdentifierMismatch(): Boolean =
        this is Result.Failure && this.failureReason == io.ralraro.core.FailureReason.IdentifierMismatch
}
