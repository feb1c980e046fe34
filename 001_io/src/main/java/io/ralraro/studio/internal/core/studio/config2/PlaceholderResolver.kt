package io.ralraro.studio.internal.core.studio.config2

/**
 * Produces the text written in place of a configuration template during serialization.
 */
fun interface PlaceholderResolver {

    /**
     * Returns the text that config serialization should write for a value whose source held a template.
     *
     * @param template The template text from the configuration source.
     * @param value The value currently being serialized.
     * @return The replacement text to output.
     */
    fun resolvePlaceholder(template: String, value: String): String
}
