package io.ralraro.openapi.examples

// Program types missing from the parts: SpecEditor, ExchangeSide, ParameterLocation, ParameterSpec, ResponseSpec of
// io.ralraro.openapi.examples (written from their callers, OpenApiEditor and the studio's OpenApiSpecEnricher).
import io.ralraro.core.Scenario
import io.ralraro.core.value.Value

/** Writes examples and responses into a specification and gives back its text. */
interface SpecEditor {
    fun addExample(scenario: Scenario, side: ExchangeSide, name: String, value: Value)

    fun setParameterExample(scenario: Scenario, name: String, param: ParameterSpec, side: ExchangeSide)

    fun setResponse(path: String, method: String, response: ResponseSpec)

    fun dump(): String
}

/** The side of an exchange an example belongs to. */
enum class ExchangeSide {
    REQUEST,
    RESPONSE,
}

/** Where a parameter is sent; the names are the OpenAPI "in" values. */
enum class ParameterLocation {
    PATH,
    QUERY,
    HEADER,
    COOKIE,
}

/** A parameter example: its name, where it is sent, and its value. */
data class ParameterSpec(
    val name: String,
    val location: ParameterLocation,
    val value: Value,
)

/** A response of an operation to write into the specification, with the schemas its content refers to. */
data class ResponseSpec(
    val respCode: String,
    val contentType: String? = null,
    val description: String? = null,
    val headers: Map<String, Any?> = emptyMap(),
    val content: Map<String, Any?> = emptyMap(),
    val schemas: Map<String, Any?> = emptyMap(),
) {
    val statusCode: String
        get() = respCode
}
