/*
 * Downloads a specification over HTTP and returns its body as UTF-8 text, blocking the calling
 * thread while a coroutine runs the request. fetch rejects non-2xx responses, reads the body
 * through readLimitedText under a byte cap, then classifies failures by walking the cause chain:
 * timeouts become HttpTimeoutException, oversized bodies a 422 error, other I/O failures a 502
 * error.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ralraro.commons.net.createHttpClient
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * Defaults allow 10 seconds per request and 5,242,880 code points, giving a byte cap of
 * 20,971,520.
 */
class SpecFetcher(
    private val timeout: Duration = Duration.ofSeconds(10),
    private val maxCodePoints: Int = 5 * 1024 * 1024
) {
    private val httpClient = createHttpClient()

    // A UTF-8 encoded code point takes at most four bytes.
    private val maxBytes = maxCodePoints.toLong() * 4L

    fun fetch(uri: URI): String {
        return try {
            runBlocking {
                val response = httpClient.prepareGet {
                    url(uri.toString())
                    timeout { requestTimeoutMillis = timeout.toMillis() }
                }.execute()
                // A 404, for example, reaches the caller as 502 Bad Gateway with
                // SPEC_FETCH_FAILED.
                if (response.status.value !in 200..299) {
                    throw LintServerRequestException(
                        statusCode = HttpStatusCode.BadGateway,
                        errorCode = LintServerErrorCode.SPEC_FETCH_FAILED,
                        message = "Specification could not be fetched.",
                        cause = IllegalStateException("Upstream status ${response.status.value}.")
                    )
                }
                response.bodyAsChannel().readLimitedText(maxBytes)
            }
        } catch (cancelled: InterruptedException) {
            // runBlocking throws InterruptedException on interrupt, so the flag is set again
            // before the exception becomes a cancellation.
            Thread.currentThread().interrupt()
            throw CancellationException("Specification fetch interrupted.").apply { initCause(cancelled) }
        } catch (failure: Exception) {
            // Checking the whole chain lets wrapped failures be recognised, and the order of the
            // checks below decides which classification wins.
            val chain = generateSequence(failure as Throwable) { it.cause }
            // Timeouts are matched before IOException because HttpTimeoutException is itself an
            // IOException and would otherwise become a 502.
            chain.filterIsInstance<HttpTimeoutException>().firstOrNull()?.let { throw it }
            // Ktor's timeout is rethrown as the JDK type, so callers handle a single timeout
            // class.
            chain.filterIsInstance<HttpRequestTimeoutException>().firstOrNull()?.let { timeoutException ->
                throw HttpTimeoutException(timeoutException.message).apply { initCause(timeoutException) }
            }
            chain.filterIsInstance<SpecTooLargeException>().firstOrNull()?.let { throw tooLargeError() }
            chain.filterIsInstance<IOException>().firstOrNull()?.let { throw toFetchError(it) }
            // Failures with no recognised type in their chain propagate unchanged.
            throw failure
        }
    }

    private fun toFetchError(cause: Throwable) = LintServerRequestException(
        statusCode = HttpStatusCode.BadGateway,
        errorCode = LintServerErrorCode.SPEC_FETCH_FAILED,
        message = "Specification could not be fetched.",
        cause = cause
    )

    private fun tooLargeError() = LintServerRequestException(
        statusCode = HttpStatusCode.UnprocessableEntity,
        errorCode = LintServerErrorCode.SPEC_TOO_LARGE,
        message = "The fetched specification exceeds the limit of $maxCodePoints Unicode code points."
    )

    // Reads one byte past the limit so that an oversized body can be detected.
    private suspend fun ByteReadChannel.readLimitedText(limit: Long): String {
        // With the default cap, at most 20,971,521 bytes are read; exactly 20,971,520 still
        // passes.
        readRemaining(limit + 1).use { packet ->
            if (packet.remaining > limit) {
                throw SpecTooLargeException()
            }
            // The charset declared by the response is ignored.
            return packet.readText(StandardCharsets.UTF_8)
        }
    }

    /**
     * fetch maps this marker to tooLargeError before it reaches callers.
     */
    private class SpecTooLargeException : RuntimeException()
}
