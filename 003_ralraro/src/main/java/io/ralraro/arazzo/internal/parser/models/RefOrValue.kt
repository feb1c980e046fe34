/*
 * Holds either an inline value or a reference into the document's components; the custom
 * serializer and deserializer decide which field is set.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonDeserialize(using = RefOrValueDeserializer::class)
@JsonSerialize(using = RefOrValueSerializer::class)
data class RefOrValue<T : Any>(
    val value: T? = null,
    val reference: ArazzoReference? = null
) {
    /**
     * An inline value wins over the reference; otherwise the reference is resolved against the
     * components, using an empty ComponentsObject when the document has none.
     */
    inline fun <reified R : T> resolve(arazzoObject: ArazzoObject): R {
        val value = this.value
        if (value != null) return value as R

        val resolved: Any? =
            reference?.resolve(arazzoObject.components ?: ComponentsObject())

        // A null or wrongly typed resolution raises IllegalArgumentException naming the expected
        // and actual classes.
        @Suppress("UNCHECKED_CAST")
        return (
            resolved as? R ?: throw IllegalArgumentException(
                "Could not resolve reference $reference, expected ${(R::class.simpleName ?: "unknown type")} but got ${resolved?.javaClass?.simpleName ?: "null"}"
            )
        )
    }
}
