/*
 * Reads a RefOrValue by buffering the JSON into a tree and choosing the branch on a "ref" key.
 * Jackson first builds the no-arg instance, whose value class is Any, then calls createContextual
 * for each property to get an instance bound to the concrete element class.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class RefOrValueDeserializer<T : Any>(
    private val valueClass: Class<T>
): StdDeserializer<RefOrValue<T>>(RefOrValue::class.java), ContextualDeserializer {
    constructor() : this(Any::class.java as Class<T>) // no-arg constructor required by Jackson

    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext
    ): RefOrValue<T> {
        val mapper = p.codec as ObjectMapper
        val node: JsonNode = mapper.readTree(p)

        // Any object with a "ref" key becomes a reference, even if it also carries other fields.
        return if (node.has("ref")) {
            val ref: ArazzoReference = mapper.treeToValue(node, ArazzoReference::class.java)
            RefOrValue(reference = ref)
        } else {
            // With the Any fallback class, Jackson yields plain maps, lists or scalars rather than
            // a model type.
            val value: T = mapper.treeToValue(node, valueClass)
            RefOrValue(value = value)
        }
    }

    override fun createContextual(
        ctxt: DeserializationContext?,
        property: BeanProperty?
    ): JsonDeserializer<*> {
        // Walks two type levels down: for a property typed List<RefOrValue<StepObject>>, the first
        // parameter is RefOrValue<StepObject>, and its first parameter gives StepObject.
        val typeParam = property?.type
            ?.bindings
            ?.typeParameters?.get(0)

        val target: JavaType? = typeParam?.bindings?.typeParameters?.get(0)
        // If either level is missing, the target falls back to Any.
        val rawClass: Class<Any> = (target?.rawClass ?: Any::class.java) as Class<Any>
        return RefOrValueDeserializer(rawClass)
    }
}
