/*
 * Bridges core scenario types to the Insights request DTOs and classifies specs by file extension.
 * toEndpointOperationRequest chooses a request shape for each protocol. hasNonRestSpecExtension
 * lets the checker skip GraphQL and protobuf specs, both for the live check and for the final
 * verdict.
 */
package io.ralraro.enterprise.executable.backwardcompatibility

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand

import io.ralraro.async.internal.execution.AsyncScenarioDetailsForResult
import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioDetailsForResult
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.reporter.backwardcompat.dto.AsyncApiEndpointOperationRequest
import io.ralraro.reporter.backwardcompat.dto.EndpointOperationRequest
import io.ralraro.reporter.backwardcompat.dto.GraphQLEndpointOperationRequest
import io.ralraro.reporter.backwardcompat.dto.GrpcApiEndpointOperationRequest
import io.ralraro.reporter.backwardcompat.dto.OpenApiEndpointOperationRequest
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.OpenAPIOperation

import java.io.File

/**
 * The first matching branch wins. Unrecognized types, and Scenario operations that are neither
 * OpenAPI nor GraphQL, return null, and callers drop those nulls.
 */
fun ScenarioDetailsForResult.toEndpointOperationRequest(): EndpointOperationRequest? {
    return when (this) {
        is AsyncScenarioDetailsForResult -> AsyncApiEndpointOperationRequest(
            this.operationName,
            this.operationTopic,
            this.operationAction
        )

        is GrpcScenario -> GrpcApiEndpointOperationRequest(
            this.packageName,
            this.serviceName,
            this.rpc.name
        )

        is Scenario -> when (val operation = this.toApiOperation()) {
            is OpenAPIOperation -> OpenApiEndpointOperationRequest(
                operation.path,
                operation.method,
                operation.responseCode,
                operation.contentType,
                operation.responseContentType
            )
            is GraphQLAPIOperation -> GraphQLEndpointOperationRequest(
                operation.operationType,
                operation.operationName
            )
            else -> null
        }
        else -> { null }
    }
}

internal fun hasNonRestSpecExtension(spec: String): Boolean {
    // The comparison uses the lowercased text after the last dot, so api.PROTO matches while a
    // file named api or schema.graphql.bak does not.
    val extensionsForNonRestSpecs = setOf("graphql", "graphqls", "proto")
    return extensionsForNonRestSpecs.contains(File(spec).extension.lowercase())
}

/**
 * Applies the same extension rule to a processed spec's path, and is used when choosing the final
 * verdict.
 */
internal fun BackwardCompatibilityCheckBaseCommand.ProcessedSpec.isNonRestSpec(): Boolean {
    return hasNonRestSpecExtension(this.specFilePath)
}
