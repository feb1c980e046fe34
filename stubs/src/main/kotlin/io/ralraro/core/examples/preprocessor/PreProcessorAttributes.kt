// Stand-in for the missing shared library: io.ralraro.core.examples.preprocessor.PreProcessorAttributes
// (written from its callers).
package io.ralraro.core.examples.preprocessor

/**
 * What a pre-processing step recorded about an example while loading it (e.g. where in the source
 * file the example came from), by attribute name.
 */
data class PreProcessorAttributes(val attributes: Map<String, Any?> = emptyMap()) {
    operator fun get(name: String): Any? = attributes[name]

    fun with(name: String, value: Any?): PreProcessorAttributes = PreProcessorAttributes(attributes + (name to value))

    fun isEmpty(): Boolean = attributes.isEmpty()

    companion object {
        val EMPTY = PreProcessorAttributes()
    }
}
