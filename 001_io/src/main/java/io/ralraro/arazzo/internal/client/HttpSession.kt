/*
 * Runs HTTP requests through a client and records each one, success or transport error, as an
 * InteractionResult in an InteractionLog. Sessions made by withBaseUrl get a new client but share
 * the same log and factory, so interactionResults on any of them lists every interaction across
 * them, ordered by when each call started.
 */
package io.ralraro.arazzo.internal.client

import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.test.HttpClient

class HttpSession private constructor(
    private val client: HttpClient,
    private val log: InteractionLog,
    private val clientFactory: (String) -> HttpClient,
) : Session {
    constructor(
        client: HttpClient,
        clientFactory: (String) -> HttpClient = { createClient(client, it) },
    ) : this(client, InteractionLog(), clientFactory)

    val interactionResults: List<InteractionResult>
        get() = log.resultList()

    override fun execute(request: HttpRequest, name: String): Outcome {
        // The slot is reserved before the call, so results stay in start order even when calls
        // finish out of order.
        val index = log.counter.getAndIncrement()
        val startTime = System.currentTimeMillis()
        val outcome = try {
            Outcome.Response(client.execute(request))
        } catch (e: Exception) {
            Outcome.TransportFailure(e)
        }
        log.results[index] = outcome.toInteractionResult(request, name, startTime)
        return outcome
    }

    override fun withBaseUrl(baseUrl: String): Session {
        // Trailing slashes are trimmed first, so a base of "x//" reaches the factory as "x".
        val newClient = clientFactory(baseUrl.trimEnd('/'))
        return HttpSession(newClient, log, clientFactory)
    }

    override fun close() = client.close()

    private fun Outcome.toInteractionResult(
        request: HttpRequest,
        name: String,
        startTime: Long,
    ): InteractionResult = when (this) {
        is Outcome.Response -> InteractionResult(
            label = name,
            request = RequestType.Http(request),
            requestTime = startTime,
            response = ResponseType.Http(response),
            responseTime = System.currentTimeMillis(),
            result = Result.Success(),
        )

        is Outcome.TransportFailure -> InteractionResult(
            label = name,
            request = RequestType.Http(request),
            requestTime = startTime,
            result = Result.Failure(exceptionCauseMessage(exception)),
        )
    }

    companion object {
        /**
         * The default factory carries over only the timeout of the original client.
         */
        private fun createClient(
            client: HttpClient,
            baseUrl: String,
        ): HttpClient = HttpClient(
            baseURL = baseUrl,
            timeoutInMilliseconds = client.timeoutInMilliseconds,
        )
    }
}
