package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import kotlinx.serialization.Serializable

/**
 * What a test or mock result is about: an OpenAPI operation response, an AsyncAPI channel action,
 * an Arazzo workflow step or a SOAP action. Results are stored and grouped under [serializeToKey]
 * and [getMainGroupingKey]. Decoding picks the subtype through [DataRepresentationDeserializer].
 */
@Serializable(with = DataRepresentationDeserializer::class)
sealed interface DataRepresentation {
    fun serializeToKey(): String

    fun getMainGroupingKey(): String

    @Serializable
    data class OpenApiDataRepresentation(
        val path: String,
        val method: String,
        val response: String,
        val requestContentType: String? = null,
        val responseContentType: String? = null,
    ) : DataRepresentation {
        // A null content type is left out rather than written as "null".
        override fun serializeToKey(): String =
            listOfNotNull(convertPathParameterStyle(path), method, requestContentType, response, responseContentType).joinToString("-")

        override fun getMainGroupingKey(): String = convertPathParameterStyle(path)

        /**
         * Whether a stored key (see serializeToKey) belongs to this path and method.
         */
        fun matchesPathAndMethod(key: String): Boolean = key.startsWith("${convertPathParameterStyle(path)}-$method-")
    }

    @Serializable
    data class AsyncApiDataRepresentation(val channel: String, val action: String) : DataRepresentation {
        override fun serializeToKey(): String = "$channel-$action"

        override fun getMainGroupingKey(): String = channel
    }

    @Serializable
    data class ArazzoApiDataRepresentation(val workflow: String, val step: String) : DataRepresentation {
        override fun serializeToKey(): String = "$workflow-$step"

        override fun getMainGroupingKey(): String = workflow
    }

    @Serializable
    data class SoapApiDataRepresentation(val port: String, val soapAction: String) : DataRepresentation {
        override fun serializeToKey(): String = "$port-$soapAction"

        override fun getMainGroupingKey(): String = port
    }

    companion object {
        /** The status is kept as text, so 200 becomes "200". */
        fun from(path: String, method: String, response: Int, requestContentType: String?, responseContentType: String?): OpenApiDataRepresentation =
            OpenApiDataRepresentation(convertPathParameterStyle(path), method, "$response", requestContentType, responseContentType)

        fun from(event: TestResultEvent): OpenApiDataRepresentation =
            from(event.path, event.method, event.response, event.requestContentType, event.responseContentType)

        fun from(event: AsyncMockEvent): AsyncApiDataRepresentation =
            AsyncApiDataRepresentation(event.channelDto.channelAddress, event.channelDto.action.value)

        /** A SOAP operation is told apart by the endpoint path it is posted to and its action. */
        fun soapFrom(scenario: Scenario, soapAction: String): SoapApiDataRepresentation =
            SoapApiDataRepresentation(scenario.path, soapAction)
    }
}
