/*
 * Holds an AsyncAPI correlation ID and splits its location into a header-or-payload kind and a
 * lookup key. The companion builds it from either the v2 or the v3 parser model.
 */
package io.ralraro.async.core.correlation

import io.ralraro.async.core.schemapatterns.AsyncApiVersion

data class CorrelationId(
    val description: String? = null,
    val location: String
) {
    /**
     * Parsing happens at construction, so a location starting with neither known prefix makes the
     * constructor throw IllegalArgumentException.
     */
    val locationType: CorrelationLocation2 = CorrelationLocation2.parse(location)
    /**
     * Strips the kind's prefix, so "$message.payload#/id" yields the key "/id".
     */
    val key: String = location.removePrefix(locationType.prefix)

    companion object {
        // Throws IllegalStateException when obj is not the correlation type of the given version's
        // parser model.
        fun fromVersionedObject(obj: Any, version: AsyncApiVersion): CorrelationId = when (version) {
            AsyncApiVersion.V3 -> {
                val v3Obj = obj as? com.asyncapi.v3._0_0.model.channel.message.CorrelationId
                    ?: throw IllegalStateException("Correlation ID object is not a v3 object")
                CorrelationId(description = v3Obj.description, location = v3Obj.location)
            }
            AsyncApiVersion.V2 -> {
                val v2Obj = obj as? com.asyncapi.v2._6_0.model.channel.message.CorrelationId
                    ?: throw IllegalStateException("Correlation ID object is not a v2 object")
                CorrelationId(v2Obj.description, v2Obj.location)
            }
        }
    }
}
