/*
 * Lets a model collect extra JSON keys and expose them.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.JsonNode

interface HasExtensions {
    fun setExtension(key: String, value: JsonNode?)
    fun getExtensions(): Map<String, JsonNode>
}
