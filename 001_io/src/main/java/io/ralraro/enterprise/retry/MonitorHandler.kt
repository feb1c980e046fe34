/*
 * Follows a 202 Accepted response to its monitor resource and decides the final result from what
 * that resource reports. The 202 must first match the feature's accepted scenario, then the Link
 * header's "monitor" entry must resolve to a GET scenario. The monitor is polled through
 * RetryExecutor under the retry pipeline: each poll must match the monitor scenario, and its body
 * must hold an embedded request/response pair. That pair is matched against the candidate
 * scenarios to give the RetryOutcome. Success maps to Continue with the embedded response; every
 * failure maps to Stop.
 */
package io.ralraro.enterprise.retry

import io.ktor.http.HttpStatusCode
import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.retry.DelayStrategy.RespectRetryAfter
import io.ralraro.enterprise.retry.ScenarioLink.Link
import io.ralraro.test.TestExecutor
import io.ralraro.test.handlers.ResponseHandler
import io.ralraro.test.handlers.ResponseHandlingResult

/**
 * `MonitorHandler` is a response handler for handling HTTP 202 (Accepted) responses
 * by following a monitor link in the response headers. It processes the monitor response,
 * validates it against the expected scenarios, and determines the next steps for retries.
 *
 * @param feature The feature associated with the current scenario.
 * @param scenario The current scenario being executed.
 * @param pipeline The retry policy pipeline for handling retry logic.
 */
internal class MonitorHandler(
    private val feature: Feature,
    private val scenario: Scenario,
    private val pipeline: RetryPolicy<RetryOutcome, HttpResponse> = RetryPolicy(RespectRetryAfter()),
) : ResponseHandler {

    companion object {
        private const val LINK_HEADER = "Link"
        private const val REQUEST_KEY = "request"
        private const val RESPONSE_KEY = "response"

        /**
         * Checks only that the header key is present, not that it holds a monitor entry; a Link
         * header without one passes here and ends later as a Stop failure in handle.
         */
        fun hasLinkHeader(response: HttpResponse): Boolean {
            return LINK_HEADER in response.headers
        }
    }

    /**
     * The request/response pair decoded from a monitor body's "request" and "response" objects.
     */
    private data class MonitoredExchange(val request: HttpRequest, val response: HttpResponse)
    /**
     * Pairs the GET scenario found for the monitor URL with the parsed link it came from.
     */
    private data class MonitorTarget(val scenario: Scenario, val link: Link)

    /**
     * All three checks must pass. A 202 with a Link header still returns false when the scenario
     * expects, say, 201.
     */
    override fun canHandle(response: HttpResponse, scenario: Scenario): Boolean {
        if (response.status != HttpStatusCode.Accepted.value) return false
        if (!hasLinkHeader(response)) return false
        if (scenario.status != HttpStatusCode.Accepted.value) return false
        return true
    }

    override fun handle(
        request: HttpRequest,
        response: HttpResponse,
        testScenario: Scenario,
        testExecutor: TestExecutor
    ): ResponseHandlingResult {
        // Inside the retry callback, a mismatch with the monitor scenario or an unparsable body
        // yields Continue. Only a parsed exchange yields Stop with the outcome from
        // resolveExchange.
        return when (val monitorTarget = findMonitorTarget(response)) {
            is HasValue -> {
                val target = monitorTarget.value
                val link = ScenarioLink.MonitorLink(testScenario, target.scenario, target.link)
                val executor = RetryExecutor(link, { res ->
                    val matchResult = target.scenario.matches(res)
                    if (matchResult is Result.Failure) {
                        logger.debug("Monitor response didn't match scenario")
                        logger.boundary()
                        logger.debug(matchResult.reportString())
                        AttemptResult.Continue(res)
                    } else when (val exchange = parseMonitorExchange(res)) {
                        is HasValue -> AttemptResult.Stop(resolveExchange(exchange.value))
                        is HasException -> AttemptResult.Continue(res)
                        is HasFailure -> AttemptResult.Continue(res)
                    }
                }, pipeline, response)
                // The failure is re-attributed to testScenario, so the report names the scenario
                // under test rather than a candidate.
                when (val outcome = executor.execute(testExecutor)) {
                    is RetryOutcome.Success -> ResponseHandlingResult.Continue(outcome.response)
                    is RetryOutcome.Failure -> ResponseHandlingResult.Stop(outcome.failure.updateScenario(testScenario), outcome.response)
                }
            }
            is HasException -> ResponseHandlingResult.Stop(monitorTarget.toHasFailure().toFailure())
            is HasFailure -> ResponseHandlingResult.Stop(monitorTarget.toFailure())
        }
    }

    /**
     * The order is fixed: find the accepted scenario, require the 202 itself to match it, then
     * parse the Link header. Any exception thrown while reading the link comes back as
     * HasException.
     */
    private fun findMonitorTarget(response: HttpResponse): ReturnValue<MonitorTarget> {
        val acceptedScenario = findAcceptedScenario() ?: return HasFailure("No accepted response scenario found for ${scenario.defaultAPIDescription}")
        val matchResult = acceptedScenario.matches(response).updateScenario(acceptedScenario)
        if (matchResult is Result.Failure) return HasFailure(matchResult, "Response doesn't match processing scenario")

        // A missing monitor entry and an unknown URL produce the same failure message; in the
        // first case the link prints as null.
        return runCatching { findMonitorLink(response, LINK_HEADER) }.fold(
            onSuccess = { link ->
                val linkedScenario = link?.let { findMonitorScenario(it) }
                if (link != null && linkedScenario != null) HasValue(MonitorTarget(linkedScenario, link))
                else HasFailure("No monitor scenario found matching link: $link")
            },
            onFailure = { e -> HasException(e) }
        )
    }

    /**
     * Picks the first entry whose title is exactly "monitor"; rel is not looked at.
     */
    private fun findMonitorLink(response: HttpResponse, key: String): Link? {
        val rawLinkHeader = response.headers[key] ?: return null
        return parseLinkHeader(rawLinkHeader).firstOrNull { it.title == "monitor" }
    }

    /**
     * Entries are split on commas, and parameters on semicolons, then read by position: URL, rel,
     * title. For example, `</jobs/7>; rel="related"; title="monitor"` gives url /jobs/7, rel
     * related, title monitor. If title is not the third part, it is not found.
     */
    private fun parseLinkHeader(header: String): List<Link> {
        val links = mutableListOf<Link>()
        val linkElements = header.split(",").map { it.trim() }

        for (element in linkElements) {
            val parts = element.split(";").map { it.trim() }
            val url = parts.getOrNull(0)?.removePrefix("<")?.removeSuffix(">")
                ?: throw IllegalArgumentException("Invalid Link Header $header")
            val rel = parts.getOrNull(1)?.removePrefix("rel=")?.removeSurrounding("\"")
            val title = parts.getOrNull(2)?.removePrefix("title=")?.removeSurrounding("\"")

            val link = Link(url = url, rel = rel, title = title)
            links.add(link)
        }

        return links
    }

    /**
     * Looks up the same method, path and request content type as the handler's scenario, but with
     * status 202.
     */
    private fun findAcceptedScenario(): Scenario? {
        val path = scenario.path
        return feature.scenarioAssociatedTo(scenario.method, path, HttpStatusCode.Accepted.value, scenario.requestContentType)
    }

    /**
     * The link URL is matched as a path against the feature's GET scenarios.
     */
    private fun findMonitorScenario(link: Link): Scenario? {
        return feature.scenarioMatchingPathAndMethod("GET", link.url)
    }

    /**
     * For a 202 scenario, the final exchange is checked against its other successful scenarios,
     * with 202 ones excluded. Otherwise only the scenario itself is used.
     */
    private fun candidateScenarios(): List<Scenario> {
        if (scenario.status == HttpStatusCode.Accepted.value) return feature.successfulResponseScenariosFor(scenario).filter { it.status != HttpStatusCode.Accepted.value }
        return listOf(scenario)
    }

    /**
     * Extraction errors (a non-object body, missing keys or a bad status) are logged and returned
     * as HasException. The retry callback treats these as Continue, not as failure.
     */
    private fun parseMonitorExchange(response: HttpResponse): ReturnValue<MonitoredExchange> {
        return runCatching {
            MonitoredExchange(extractRequest(response), extractResponse(response))
        }.fold(
            onSuccess = { exchange -> HasValue(exchange) },
            onFailure = { e ->
                logger.debug("Failed to parse monitor response into request/response pairs")
                logger.boundary()
                logger.debug(exceptionCauseMessage(e))
                HasException(e)
            }
        )
    }

    /**
     * Throws ContractException unless the body is a JSON object.
     */
    private fun extractResponse(response: HttpResponse): HttpResponse {
        val responseWrapper = response.body as? JSONObjectValue ?: throw ContractException("Monitor response body is not an object")
        return parseResponse(responseWrapper)
    }

    /**
     * Throws ContractException unless the body is a JSON object.
     */
    private fun extractRequest(response: HttpResponse): HttpRequest {
        val responseWrapper = response.body as? JSONObjectValue ?: throw ContractException("Monitor response body is not an object")
        return parseRequest(responseWrapper)
    }

    /**
     * The path comes from the handler's scenario, not from the monitor body. A missing body
     * becomes NoBodyValue.
     */
    private fun parseRequest(json: JSONObjectValue): HttpRequest {
        val requestValue = json.jsonObject[REQUEST_KEY] as? JSONObjectValue ?: throw ContractException("Expected a json object", REQUEST_KEY)
        val path = scenario.path
        val method = requestValue.getString("method")
        val headers = parseHeaders(requestValue, "header")
        val body = requestValue.jsonObject["body"] ?: NoBodyValue

        return HttpRequest(method, path, headers, body)
    }

    /**
     * The status is read as a literal and converted to Int, so 200 or "200" give 200 while "OK"
     * throws. A missing body becomes NullValue here, unlike the request side.
     */
    private fun parseResponse(json: JSONObjectValue): HttpResponse {
        val responseValue = json.jsonObject[RESPONSE_KEY] as? JSONObjectValue ?: throw ContractException("Expected a json object", RESPONSE_KEY)
        val statusCode = responseValue.findFirstChildByName("statusCode")?.toStringLiteral()?.toIntOrNull()

        if (statusCode != null) {
            val headers = parseHeaders(responseValue, "header")
            val body = responseValue.jsonObject["body"] ?: NullValue
            return HttpResponse(statusCode, headers, body)
        } else throw ContractException("Missing or invalid status code", RESPONSE_KEY)
    }

    /**
     * Expects an array of objects with string "name" and "value". Any other entry is skipped, and
     * for duplicate names the later value wins through toMap. A missing or non-array key gives an
     * empty map.
     */
    private fun parseHeaders(json: JSONObjectValue, key: String): Map<String, String> {
        val headersArray = json.jsonObject[key] as? JSONArrayValue ?: return emptyMap()
        return headersArray.list.mapNotNull { headerElement ->
            val headerObj = headerElement as? JSONObjectValue ?: return@mapNotNull null
            val name = (headerObj.jsonObject["name"] as? StringValue) ?: return@mapNotNull null
            val value = (headerObj.jsonObject["value"] as? StringValue) ?: return@mapNotNull null
            name.string to value.string
        }.toMap()
    }

    /**
     * Every candidate is matched with a "MONITOR" breadcrumb before any is chosen. The first
     * success wins; otherwise all the failures are merged into one. It uses the feature's flags,
     * which is why it is defined inside the class.
     */
    fun List<Scenario>.matchScenarios(request: HttpRequest, response: HttpResponse): ReturnValue<Result> {
        val matchResults = this.map { candidate ->
            candidate.matches(request, response, DefaultMismatchMessages, feature.flagsBased, false, false)
                .breadCrumb("MONITOR")
                .updateScenario(candidate)
        }

        return matchResults.firstOrNull { it.isSuccess() }?.let { HasValue(it) }
            ?: HasFailure(Result.fromFailures(matchResults.filterIsInstance<Result.Failure>()) as Result.Failure, "Invalid request or response payload in the monitor response")
    }

    /**
     * Both outcomes carry the embedded response rather than the monitor response itself. A
     * mismatch is also logged in full before it is returned.
     */
    private fun resolveExchange(exchange: MonitoredExchange): RetryOutcome {
        val result = candidateScenarios().matchScenarios(exchange.request, exchange.response)
        if (result is ReturnFailure) {
            logger.debug("Parsed request/response pairs didn't match any valid scenarios")
            logger.boundary()
            logger.debug(result.toFailure().reportString())
        }

        return result.realise(
            hasValue = { _, _ -> RetryOutcome.Success(exchange.response) },
            orFailure = { failure -> RetryOutcome.Failure(failure.toFailure(), exchange.response) },
            orException = { e -> RetryOutcome.Failure(e.toHasFailure().toFailure(), exchange.response) }
        )
    }
}
