/*
 * Pairs a named example's mock data with the step it belongs to, with one variant per step kind:
 * HTTP, async, gRPC and GraphQL. Because Step is covariant, any variant can be handled as a
 * StepExample of ArazzoStep.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.mock.ScenarioStub

sealed interface StepExample<out Step: ArazzoStep> {
    val name: String
    val step: Step

    data class HttpExample(override val name: String, val mockData: ScenarioStub, override val step: HttpStep): StepExample<HttpStep>
    data class AsyncExample(override val name: String, val mockData: ExternalisedExample, override val step: AsyncStep): StepExample<AsyncStep>
    data class GrpcExample(override val name: String, val mockData: io.ralraro.grpc.example.ExternalisedExample, override val step: GrpcStep): StepExample<GrpcStep>
    /**
     * A GraphQL example holds a list of stubs, not a single one.
     */
    data class GraphQLExample(override val name: String, val mockData: List<ScenarioStub>, override val step: GraphQLStep): StepExample<GraphQLStep>
}
