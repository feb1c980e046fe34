/*
 * Models one gRPC step's example while it is being built: a request body, a response body and a
 * status that starts at code 0. Every `with*` method returns a modified copy, so callers chain
 * them and keep the last result. Once outputs are applied, `toExamples` calls `fillInExample`,
 * which completes both bodies against the scenario's RPC patterns, and then wraps the result as an
 * `ExternalisedExample` for the scenario's operation path. When the status code is not 0, the
 * filled response body is replaced by an error object built from the status.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.validation.GrpcStepValidator.Companion.isEmptyObjectPattern
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.grpc.model.GrpcStatus
import io.ralraro.grpc.scenario.GrpcScenario

internal data class GrpcPartialExampleData(
    override val step: GrpcStep,
    val scenario: GrpcScenario,
    override val contextName: String,
    val requestBody: Value,
    val responseBody: Value,
    val status: GrpcStatus = GrpcStatus(code = 0),
) : PartialExample<GrpcStep> {
    fun withRequestBody(value: Value) = copy(requestBody = value)

    fun withResponseBody(value: Value) = copy(responseBody = value)

    fun withMetadata(
        key: String,
        value: Value,
        location: ParameterLocation
    ): GrpcPartialExampleData {
        // Always throws with the step id, so any metadata value applied to a gRPC step fails the
        // example.
        throw ContractException("gRPC metadata parameters are not yet supported", step.stepId)
    }

    fun withTrailingMetadata(
        key: String,
        value: Value,
        location: ParameterLocation
    ): GrpcPartialExampleData {
        // Trailing metadata is rejected the same way as leading metadata, with the step id in the
        // exception.
        throw ContractException("gRPC metadata or trailingMetadata parameters are not yet supported", step.stepId)
    }

    fun fillInExample(): GrpcPartialExampleData {
        // A fresh request is generated only when the body is `{}` and the request pattern itself
        // describes an empty object; any other body keeps its given values and has only its gaps
        // filled from the pattern.
        val requestBody = if (hasEmptyRequestBody()) {
            scenario.rpc.requestPattern.parse(scenario.generateRequestJson(), scenario.rpc.resolver)
        } else {
            val resolver = scenario.rpc.resolver
            scenario.rpc.requestPattern.fillInTheBlanks(requestBody, resolver).value
        }

        // A non-zero code discards the response body entirely, e.g. code 3 with message "bad"
        // gives {"errorCode": 3, "errorMessage": "bad"}.
        val responseBody = if (status.code != 0) {
            JSONObjectValue(buildMap<String, Value> {
                put("errorCode", NumberValue(status.code))
                put("errorMessage", StringValue(status.message))
            })
        } else {
            val resolver = scenario.rpc.resolver
            scenario.rpc.responsePattern.fillInTheBlanks(responseBody, resolver).value
        }
        return copy(requestBody = requestBody, responseBody = responseBody)
    }

    private fun toExternalisedExample(statusCode: String): ExternalisedExample {
        return ExternalisedExample(
            path = scenario.operationPath,
            request = requestBody.toStringLiteral(),
            response = responseBody.toStringLiteral(),
            status = statusCode
        )
    }

    /**
     * Always yields exactly one example, named after `statusCode`, and built from a filled-in
     * copy, so this instance's bodies stay unchanged.
     */
    override fun toExamples(statusCode: String): List<StepExample<GrpcStep>> {
        return listOf(StepExample.GrpcExample(
            name = statusCode,
            mockData = this.fillInExample().toExternalisedExample(statusCode),
            step = this.step)
        )
    }

    /**
     * Removes each prefix at most once and in this order, e.g. "response.status.code" loses
     * "response.status" and then "." to give "code", while "response.status#/message" loses "#"
     * and then "/" to give "message".
     */
    fun withStatusPath(output: String, value: Value): GrpcPartialExampleData {
        val exprName = output.toExpressionName()
            .removePrefix("response.status")
            .removePrefix("#")
            .removePrefix("/")
            .removePrefix(".")
        return when (exprName) {
            "code" -> {
                // Non-numeric values are rejected, and the number is converted with `toInt`, so
                // any fractional part is dropped.
                val code = value as? NumberValue ?: throw ContractException("Expected numeric gRPC status code at '$output'", step.stepId)
                copy(status = status.copy(code = code.number.toInt()))
            }

            "message" -> copy(status = status.copy(message = value.toUnformattedString()))
            "details" -> {
                val details = (value as? JSONArrayValue)?.list
                    ?: throw ContractException("Expected gRPC status details array at '$output'", step.stepId)
                // Only an empty details array gets through; a non-empty one raises a
                // `ContractException` from inside the check.
                check(details.isEmpty()) { throw ContractException("gRPC status details are not yet supported", step.stepId) }
                copy(status = status.copy(details = details))
            }

            else -> throw ContractException("Unsupported gRPC status path '$output'", step.stepId)
        }
    }

    /**
     * Both conditions must hold: an empty JSON object alone does not count if the request pattern
     * is not an empty-object pattern.
     */
    private fun hasEmptyRequestBody(): Boolean {
        val isEmptyRequestBody = requestBody is JSONObjectValue && requestBody.jsonObject.isEmpty()
        return isEmptyRequestBody && scenario.rpc.requestPattern.isEmptyObjectPattern()
    }
}
