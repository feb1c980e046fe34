package io.ralraro.graphql.stub

import io.ralraro.core.Feature
import io.ralraro.graphql.fieldmatch.GraphiQLIndexHandler
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** The SDL text of a specification, kept to answer introspection queries. */
internal data class GraphQLRawSchema(val path: String, val content: String)

/** A GraphQL response body: data and errors, as the GraphQL over HTTP convention has them. */
@Serializable
internal data class GraphQLResponse(val data: JsonElement? = null, val errors: JsonArray? = null)

/**
 * Sets up one server of a GraphQL mock: GraphiQL is served at /_ralraro/graphiql, pointing at
 * this server's host and port.
 */
internal fun registerStubServer(httpStub: HttpStub, host: String, port: Int) {
    httpStub.registerHandler(GraphiQLIndexHandler("$host:$port"))
}

/** True when some scenario of the feature accepts the example's request body. */
internal fun matchesSpecification(feature: Feature, scenarioStub: ScenarioStub): Boolean =
    feature.scenarios.any { scenario ->
        runCatching { scenario.httpRequestPattern.body.matches(scenarioStub.request.body, scenario.resolver).isSuccess() }
            .getOrDefault(false)
    }
