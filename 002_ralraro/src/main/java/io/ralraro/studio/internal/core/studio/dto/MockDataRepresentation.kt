/*
 * Identifies mock data by its place in an API description: an OpenAPI path and method, an AsyncAPI
 * channel and action, an Arazzo workflow step, or a SOAP port and action. Each variant turns its
 * fields into a flat dash-joined key and also exposes a coarser grouping key that many such keys
 * can share. The companion builds OpenAPI entries from request data and AsyncAPI entries from
 * Kafka mock events.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.kafka.mock.KafkaMockEvent
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Polymorphic
@Serializable(with = MockDataRepresentationDeserializer::class)
sealed interface MockDataRepresentation {
    fun serializeToKey(): String
    val mainGroupingKey: String

    @Serializable
    data class OpenApiMockDataRepresentation(
        val path: String,
        val method: String,
        val response: String,
        val requestContentType: String? = null,
    ): MockDataRepresentation {
        override fun serializeToKey(): String {
             // listOfNotNull drops a null content type, so method GET with response 200 gives
             // converted-path-GET-200, while a content type of application/json is inserted before
             // the status.
             return listOfNotNull(convertPathParameterStyle(path), method, requestContentType, response).joinToString("-")
        }

        override val mainGroupingKey: String
            get() = convertPathParameterStyle(this.path)
    }

    @Serializable
    data class AsyncApiMockDataRepresentation(
        val channel: String,
        val action: String
    ): MockDataRepresentation {
        override fun serializeToKey(): String {
            return "$channel-$action"
        }

        override val mainGroupingKey: String
            get() = this.channel
    }

    @Serializable
    data class ArazzoApiMockDataRepresentation(
        val workflow: String,
        val step: String
    ): MockDataRepresentation {
        override fun serializeToKey(): String {
            return "$workflow-$step"
        }

        override val mainGroupingKey: String
            get() = this.workflow
    }

    @Serializable
    data class SoapApiMockDataRepresentation(
        val port: String,
        val soapAction: String
    ): MockDataRepresentation {
        override fun serializeToKey(): String {
            return "$port-$soapAction"
        }

        override val mainGroupingKey: String
            get() = this.port
    }

    companion object {
        fun from(path: String, method: String, status: Int, requestContentType: String?): OpenApiMockDataRepresentation {
            // The status code is stored as text, so 404 becomes "404", and the path is converted
            // before it is stored.
            return OpenApiMockDataRepresentation(convertPathParameterStyle(path), method, "$status", requestContentType)
        }

        fun from(event: KafkaMockEvent): AsyncApiMockDataRepresentation {
            // The key and the grouping come from the event's channel address and its action's
            // value, so events on one channel group together.
            return AsyncApiMockDataRepresentation(event.channelDto.channelAddress, event.channelDto.action.value)
        }
    }
}
