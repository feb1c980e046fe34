/*
 * Fills an ExampleStore with seed data from scenario stubs and from each feature's inline named
 * examples. seedFromFeatures runs seedFromStubs first, then matches every inline request and
 * response pair to a scenario and keeps only 2xx ones. Both routes end in addExample, which keeps
 * only GET and POST. It picks a storage path with the same isExactPathGet test the resolver uses
 * when serving. It then saves either each object of a collection body or a single object keyed by
 * one field. The same store instance is mutated and returned, and seedFromFeatures already
 * includes the stubs.
 */
package io.ralraro.openapi.examples2

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.examples2.ContractUtils.collectionKeyName
import io.ralraro.openapi.examples2.ContractUtils.pathKeyName
import io.ralraro.openapi.examples2.ContractUtils.postKeyName
import io.ralraro.openapi.examples2.ContractUtils.resourcePath
import io.ralraro.openapi.examples2.ContractUtils.segments
import io.ralraro.openapi.examples2.ContractUtils.shouldSkipSeeding
import io.ralraro.openapi.examples.resolvers.PatternPathResponseResolver

class ExampleSeeder(
    private val features: List<Feature>,
    private val scenarioStubs: List<ScenarioStub> = emptyList(),
    private val config: RalraroConfig,
    private val store: ExampleStore = ExampleStore(),
    private val pathResolver: PatternPathResponseResolver = PatternPathResponseResolver(store),
) {
    fun seedFromFeatures(): ExampleStore {
        seedFromStubs()
        features.forEach { ft ->
            ft.inlineNamedStubs.groupBy { it.name }.mapValues {
                it.value.map { stub ->
                    Pair(stub.stub.request, stub.stub.response)
                }
            }.flatMap { it.value }.forEach { (req, res) ->
                val scenario = ft.matchingStub(req, res).scenario ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for request $req and response $res in feature ${ft.name}")
                if (!scenario.isA2xxScenario()) return@forEach
                addExample(req, res, scenario)
            }

        }
        return store
    }

    fun seedFromStubs(): ExampleStore {
        // Each stub is matched to the first feature that accepts it; unlike the inline route, no
        // 2xx check is made here.
        scenarioStubs.forEach {req ->
            val ft = features.firstOrNull { ft -> ft.matches(req.request, req.response) }
            val scenario = ft?.matchingStub(req.request, req.response)?.scenario ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for stub $req")
            addExample(req.request, req.response, scenario)
        }
        return store
    }


    private fun addExample(request: HttpRequest, response: HttpResponse, scenario: Scenario) {
        if (request.method !in setOf("GET", "POST")) return
        if (response.shouldSkipSeeding(request.method)) return
        // POST /users/7/orders and an exact-path GET /orders both store under "/orders", while GET
        // /orders/42 with a variable last segment uses the full resource path.
        val path = when {
            request.method == "POST" -> "/" + request.path.segments().last()
            pathResolver.isExactPathGet(request, scenario) -> "/" + request.path.segments().last()
            else -> request.resourcePath()
        }

        // A single-segment GET carrying the attribute selection query param is not stored
        if (request.method == "GET" && request.path.segments().size == 1 &&
            request.queryParams.asMap().containsKey(config.attributeSelectionQueryParamKey())
        ) return
        when (request.method) {
            "GET" -> addGetExamples(request, response.body, path, scenario)
            "POST" -> addPostExamples(request.body, response.body, path, scenario)
        }
    }

    private fun addGetExamples(request: HttpRequest, responseBody: Value, path: String, scenario: Scenario) {
        // A non-exact GET describes one resource, so it is saved like a POST, with the request
        // body merged in.
        if (!pathResolver.isExactPathGet(request, scenario)) {
            addPostExamples(request.body, responseBody, path, scenario)
            return
        }
        val keyName = scenario.collectionKeyName()
        val bodies = collectJsonObjects(responseBody)
        bodies.forEach { body ->
            val keyValue = body.findFirstChildByPath(keyName) ?: emptyString
            store.save(path, body, mapOf(keyName to keyValue))
        }
    }

    /**
     * An array [{a},{b},3] gives {a} and {b}. An object {"items":[{a}],"total":2} gives {a}, taken
     * from every array-valued field. Any other value gives nothing.
     */
    private fun collectJsonObjects(value: Value): List<JSONObjectValue> {
        return when (value) {
            is JSONArrayValue -> {
                value.list.filterIsInstance<JSONObjectValue>()
            }

            is JSONObjectValue -> {
                value.jsonObject.values
                    .filterIsInstance<JSONArrayValue>()
                    .flatMap { jsonValue-> jsonValue.list.filterIsInstance<JSONObjectValue>() }
            }
            else -> emptyList()
        }
    }

    private fun addPostExamples(requestBody: Value, responseBody: Value, path: String, scenario: Scenario) {
        // Only object response bodies are stored; the key value below is read from the response
        // body, not the merged one.
        if (responseBody !is JSONObjectValue) return
        val body = when(requestBody) {
            is JSONObjectValue -> {
                (requestBody.mergeWith(responseBody) as JSONObjectValue)
            }
            else -> responseBody
        }
        // A scenario with method POST uses the POST key name; the non-exact GET route lands in the
        // else branch and uses the path's key name.
        val keyName = if (scenario.method == "POST") {
            scenario.postKeyName()
        } else {
            scenario.httpRequestPattern.pathKeyName()
        }
        val keyValue = responseBody.findFirstChildByPath(keyName) ?: emptyString
        store.save(path, body, mapOf(keyName to keyValue))
    }
}
