package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails

/**
 * Resolves GET responses of the stateful mock from the store: a collection path, or one resource.
 */
abstract class ResponseHandler(
    protected val service: ExampleStore
) {
    abstract fun handle(
        request: HttpRequest,
        scenario: Scenario,
        baseResponse: HttpResponse,
        stub: ResponseDetails,
        specStubMatch: ResponseDetails?,
        fallback: (String) -> HttpResponse
    ): HttpResponse
}
