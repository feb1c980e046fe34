package io.ralraro.openapi.messages.handler

// Program names missing from the parts: io.ralraro.openapi.messages.handler.OK, BAD_REQUEST and
// httpStubResponse (written from their callers).
import io.ralraro.core.HttpResponse
import io.ralraro.stub.HttpStubResponse

internal const val OK = 200
internal const val BAD_REQUEST = 400

/** An answer of the mock's own API, not of a specification. */
internal fun httpStubResponse(response: HttpResponse): HttpStubResponse = HttpStubResponse(response, isInternal = true)
