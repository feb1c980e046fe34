/*
 * Chooses which DataRepresentation subtype decodes a JSON object by the keys it holds, so no type
 * discriminator field is needed. Objects that match no key pair decode as
 * OpenApiDataRepresentation.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object DataRepresentationDeserializer : JsonContentPolymorphicSerializer<DataRepresentation>(DataRepresentation::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<DataRepresentation> {
        val jsonObject = element.jsonObject

        // Checks run in order, so an object holding both channel/action and workflow/step decodes
        // as AsyncApi.
        return when {
            "channel" in jsonObject && "action" in jsonObject -> DataRepresentation.AsyncApiDataRepresentation.serializer()
            "workflow" in jsonObject && "step" in jsonObject -> DataRepresentation.ArazzoApiDataRepresentation.serializer()
            "soapAction" in jsonObject && "port" in jsonObject -> DataRepresentation.SoapApiDataRepresentation.serializer()
            else -> DataRepresentation.OpenApiDataRepresentation.serializer()
        }
    }
}
