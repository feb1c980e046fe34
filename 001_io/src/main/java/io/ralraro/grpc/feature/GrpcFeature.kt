/*
 * Holds a gRPC specification with its scenarios, adding example-based scenarios and matching a
 * given scenario against the stored ones. withExternalisedExamples builds scenario copies from
 * externalised examples and places them ahead of the existing scenarios. matchScenario checks that
 * scenarios exist, then calls matchScenarios, which validates the given scenario's generated
 * request JSON against every stored scenario with the same operation path, and then filters the
 * results.
 */
package io.ralraro.grpc.feature

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.EmptyContract
import io.ralraro.core.IFeature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.NewAndOldSpecificationRequestMismatches
import io.ralraro.core.Result
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.grpc.message.ExampleKind
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario

data class GrpcFeature(val specification: ProtoSpec, val scenarios: List<GrpcScenario>) : IFeature {
    // Builds one extra scenario per externalised example, carrying its request and response examples
    fun withExternalisedExamples(examples: List<ExternalisedExample>): GrpcFeature {
        // An empty list returns this same instance, with no lookups or copies.
        if(examples.isEmpty())
            return this

        // Grouping by method looks up each scenario once; one unknown method fails the whole call
        // with ContractException.
        val scenariosForExamples = examples.groupBy { it.fullMethodName }.flatMap { (fullMethodName,
                                                                                     examples) ->
            val scenario = scenarios.find { it.operationPath == fullMethodName }
                ?: throw ContractException(
                    "No gRPC method '$fullMethodName' found in '${specification.specDir.path}'"
                )

            examples.mapNotNull { example ->
                val matchingPatterns = ExternalisedExample.toMessagePatterns(
                    example,
                    specification.specDir,
                    specification.services
                )

                // Examples that produce no message patterns are skipped instead of failing.
                if(matchingPatterns.isEmpty())
                    return@mapNotNull null

                // single throws unless exactly one pattern has a request example, and the same
                // applies to the response example below.
                val requestExample =
                    matchingPatterns.single { it.example?.kind == ExampleKind.REQUEST_EXAMPLE }.example

                val responseExample = matchingPatterns.single { it.example?.kind == ExampleKind.RESPONSE_EXAMPLE }.example

                scenario.copy(
                    rpc = scenario.rpc.copy(
                        requestType = scenario.rpc.requestType.copy(
                            example = requestExample
                        ),
                        responseType = scenario.rpc.responseType.copy(
                            example = responseExample
                        )
                    )
                )
            }
        }

        // Example scenarios come first, so they precede the originals in later iteration.
        return this.copy(scenarios = scenariosForExamples + scenarios)
    }

    fun getExamples(): List<GrpcScenario> {
        // Flattens every scenario's positiveScenarios into one list.
        return scenarios.flatMap { it.positiveScenarios }
    }

    fun matchScenario(
        scenario: GrpcScenario,
        messages: MismatchMessages = NewAndOldSpecificationRequestMismatches
    ): List<Pair<GrpcScenario, Result>> {
        if(scenarios.isEmpty())
            throw EmptyContract()

        val scenariosAndResults: List<Pair<GrpcScenario, Result>> = matchScenarios(
            scenario,
            messages,
            IgnoreUnexpectedKeys
        )

        val successfulMatches: List<Pair<GrpcScenario, Result>> = scenariosAndResults.filter { (_, result) ->
            result.isSuccess()
        }

        // Any success means only the successes are returned.
        if(successfulMatches.isNotEmpty())
            return successfulMatches

        // With no success, only non-fluffy failures remain, so results [fluffy, non-fluffy] give
        // just the second.
        return scenariosAndResults.filter { (_, result) ->
            result is Result.Success || !result.isFluffy()
        }
    }

    private fun matchScenarios(
        scenario: GrpcScenario,
        messages: MismatchMessages = DefaultMismatchMessages,
        check: UnexpectedKeyCheck? = null
    ): List<Pair<GrpcScenario, Result>> {
        // The request is generated once and reused for every candidate.
        val grpcRequest = scenario.generateRequestJson()

        val matchingScenarios = scenarios.filter { it.operationPath == scenario.operationPath }

        // zip pairs each candidate with its own result in filter order.
        return matchingScenarios.zip(matchingScenarios.map {
            it.validateResponse(grpcRequest, messages, check)
        })
    }
}
