/*
 * Contextual Jackson deserializer that chooses the RpcRequestBody variant from the JSON shape.
 * createContextual must run first: it takes the declared property type, or else the contextual
 * type, and keeps its first and second type arguments. deserialize then binds an object to Single
 * and an array to a List-typed Stream.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.ContextualDeserializer

internal class RpcRequestBodyDeserializer(
    private val singleBodyType: JavaType? = null,
    private val streamMessageType: JavaType? = null,
) : JsonDeserializer<RpcRequestBody<*, *>>(), ContextualDeserializer {
    override fun createContextual(context: DeserializationContext, property: BeanProperty?): JsonDeserializer<*> {
        // For a declared RpcRequestBody<Foo, Bar>, containedType(0) is Foo and containedType(1) is
        // Bar; with no property or contextual type, both stay null.
        val requestBodyType = property?.type ?: context.contextualType
        return RpcRequestBodyDeserializer(
            singleBodyType = requestBodyType?.containedType(0),
            streamMessageType = requestBodyType?.containedType(1)
        )
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): RpcRequestBody<*, *> {
        val node = parser.codec.readTree<JsonNode>(parser)
        // Re-reading the buffered tree needs an ObjectMapper for readerFor and typeFactory, so any
        // other codec fails here.
        val objectMapper = parser.codec as? ObjectMapper
            ?: throw JsonMappingException.from(parser, "Cannot deserialize RPC requestBody with this mapper")

        return when {
            // A missing single-body type is reported only when an object actually arrives, so
            // input that is only an array never needs it.
            node.isObject -> RpcRequestBody.Single(
                body = objectMapper.readerFor(
                    singleBodyType ?: throw JsonMappingException.from(parser, "RPC requestBody single body type was not provided")
                ).readValue<Any>(node.traverse(objectMapper))
            )
            node.isArray -> RpcRequestBody.Stream(
                messages = objectMapper.readerFor(
                    objectMapper.typeFactory.constructCollectionType(
                        List::class.java,
                        streamMessageType ?: throw JsonMappingException.from(parser, "RPC requestBody stream message type was not provided")
                    )
                ).readValue<List<Any>>(node.traverse(objectMapper))
            )
            else -> throw JsonMappingException.from(parser, "RPC requestBody must be an object or an array")
        }
    }
}
