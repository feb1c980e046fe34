package io.ralraro.openapi.example.fix

import io.ralraro.core.NoBodyValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.mock.ScenarioStub

/**
 * Returns this stub unchanged if it already has raw JSON data; otherwise a copy whose raw JSON data
 * is the stub's own JSON form.
 */
fun ScenarioStub.ensureJsonBody(): ScenarioStub {
    if (rawJsonData.jsonObject.isNotEmpty()) return this
    return copy(rawJsonData = toJSON())
}

/** Replaces [emptyString] request and response bodies with [NoBodyValue]. */
fun ScenarioStub.fillEmptyBodies(): ScenarioStub {
    // Identity check: only the shared emptyString instance becomes NoBodyValue; equal but distinct
    // empty strings are kept.
    val request = this.request.updateBody(requestElsePartialRequest().body.let { if (it === emptyString) NoBodyValue else it })
    val filledStub = updateRequest(request)

    val response = this.response.updateBody(responseElsePartialResponse().body.let { if (it === emptyString) NoBodyValue else it })
    // Applied to filledStub so the request update is not lost.
    return filledStub.updateResponse(response)
}
