/*
 * Base for the per-method handlers: each holds a replaceable ExampleStore and implements handle,
 * which turns a request, scenario and generated response into the final reply. updateService swaps
 * the store for later calls, and onNotFound defaults to HttpResponse.EMPTY.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails

abstract class StatefulResponseHandler(
    protected var service: ExampleStore
) {
    fun updateService(store: ExampleStore) {
        this.service = store
    }

    abstract fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        monitorDetails: ResponseDetails? = null,
        onNotFound: (String) -> HttpResponse = { HttpResponse.EMPTY }
    ): HttpResponse
}
