/*
 * Contract for models that keep unrecognised JSON keys as extensions.
 */
package io.ralraro.arazzo.internal.parser.models

interface HasExtensions {
    fun setExtension(key: String, value: Any?)
    fun getExtensions(): Map<String, Any?>
}
