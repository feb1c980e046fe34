/*
 * Builds a JoinOption from JSON: a true or false token becomes Bool, and an array becomes Steps
 * holding each element's text in order.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

internal class JoinOptionDeserializer : JsonDeserializer<JoinOption>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JoinOption {
        // Any other token, such as a string or an object, is passed to the context's
        // unexpected-token handling.
        return when (p.currentToken) {
            JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> JoinOption.Bool(p.booleanValue)

            JsonToken.START_ARRAY -> {
                val list = mutableListOf<String>()
                // Reads tokens until the closing bracket, so an empty array yields Steps with an
                // empty list.
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    list.add(p.text)
                }
                JoinOption.Steps(list)
            }

            else -> ctxt.handleUnexpectedToken(JoinOption::class.java, p) as JoinOption
        }
    }
}
