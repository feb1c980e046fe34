/*
 * Turns one JSON example into an ExternalisedExample, with the method name read as text, the
 * request and response kept as raw JSON strings, and the example name supplied when the
 * deserializer is built.
 */
package io.ralraro.grpc.example

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ExternalisedExampleDeserializer(private val exampleName: String) : JsonDeserializer<ExternalisedExample>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ExternalisedExample {
        val jsonNode = p.codec.readTree<JsonNode>(p)
        val fullMethodName = jsonNode.get("fullMethodName").asText()
        // toString re-serializes the node as JSON text rather than its value; a missing field
        // makes get return null and this line throws.
        val request = jsonNode.get("request").toString()
        val response = jsonNode.get("response").toString()

        return ExternalisedExample(fullMethodName, request, response, exampleName)
    }
}
