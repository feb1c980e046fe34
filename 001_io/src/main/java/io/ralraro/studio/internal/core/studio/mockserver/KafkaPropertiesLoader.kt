/*
 * Reads Kafka client properties from the KAFKA_PROPERTIES flag as Java properties text, e.g.
 * bootstrap.servers=localhost:9092 on its own line.
 */
package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.core.utilities.Flags
import java.io.StringReader
import java.util.Properties

object KafkaPropertiesLoader {
    private const val KAFKA_PROPERTIES_ENV = "KAFKA_PROPERTIES"

    /**
     * An unset or blank flag yields an empty Properties without parsing.
     */
    fun loadFromEnvironment(): Properties =
        Flags.getStringValue(KAFKA_PROPERTIES_ENV).takeUnless { it.isNullOrBlank() }?.let {
            parseProperties()
        } ?: Properties()

    fun parseProperties(): Properties {
        val propertiesString = Flags.getStringValue(KAFKA_PROPERTIES_ENV).orEmpty()
        return Properties().apply {
            // A load error is printed together with the raw text instead of being thrown, so
            // callers always get a Properties object back.
            runCatching { load(StringReader(propertiesString)) }.onFailure {
                println("Failed to load Kafka properties from '$KAFKA_PROPERTIES_ENV'. Error: ${it.message}")
                println("Properties: $propertiesString")
            }
        }
    }
}
