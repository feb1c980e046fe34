/*
 * Converts enum constants to and from plain strings through the shared YAML mapper, so its enum
 * naming rules apply in both directions.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.yamlMapper

internal fun <T : Enum<T>> T.serializedEnumValue(): String {
    val serialized = yamlMapper.writeValueAsString(this)
    return yamlMapper.readTree(serialized).asText()
}

internal fun <T : Enum<T>> String.decodeEnumValue(enumClass: Class<T>): T {
    return yamlMapper.readValue(yamlMapper.writeValueAsString(this), enumClass)
}
