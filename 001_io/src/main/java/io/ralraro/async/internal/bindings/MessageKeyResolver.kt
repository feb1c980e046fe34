package io.ralraro.async.internal.bindings

import com.asyncapi.bindings.kafka.v0._5_0.message.KafkaMessageBinding
import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import io.ralraro.core.pattern.Pattern

object MessageKeyResolver {
    /**
     * Determine the single protocol binding key present in the spec.
     * Returns null when no protocol bindings are defined.
     * Throws if multiple distinct protocol bindings are present.
     */
    fun detectProtocolName(vararg maps: Map<String, Any>?): String? {
        // Converting to a set means the same protocol named in several binding maps counts once:
        // "kafka" under operation, channel and message gives one name, not an error.
        val protocolNames = maps.filterNotNull().flatMap { it.keys }.toSet()
        return when {
            protocolNames.isEmpty() -> null
            protocolNames.size == 1 -> protocolNames.first()
            else -> throw UnsupportedOperationException(
                "Multiple protocol bindings found in spec. Only a single binding block is currently supported. Please specify only the relevant protocol binding."
            )
        }
    }

    /**
     * Resolve the key pattern for a message by first resolving the active protocol binding
     * (single binding assumption) and then reading the appropriate key-related field using
     * protocol-specific logic if needed.
     */
    fun resolveKeyPattern(
        operationBindings: Map<String, Any>?,
        channelBindings: Map<String, Any>?,
        messageBindings: Map<String, Any>?,
        patternBuilder: AsyncApiPatternBuilder
    ): Pattern? {
        val protocolName = detectProtocolName(
            operationBindings,
            channelBindings,
            messageBindings,
        ) ?: return null

        // The key schema is read only from the operation bindings. The channel and message maps
        // are used only to decide the protocol.
        val keySchema = findKeySchema(operationBindings, protocolName)

        // No key schema for the protocol means no key pattern, so the result is null.
        return keySchema?.let { patternBuilder.patternForSchema(it, emptySet()) }
    }

    private fun findKeySchema(bindings: Map<String, Any>?, protocolName: String): AsyncAPISchema? {
        val protocolBinding = bindings?.get(protocolName) ?: return null
        // The binding may come as a typed Kafka binding or as a raw map. Any other shape yields no
        // key.
        return when (protocolBinding) {
            is KafkaMessageBinding -> protocolBinding.key
            is Map<*, *> -> {
                val protocolMap = protocolBinding as? Map<String, Any> ?: return null
                // If another protocol has a 'key' field, please add that specific handling here
                protocolMap["key"] as? AsyncAPISchema
            }
            else -> null
        }
    }
}
