/*
 * Holds one BreadCrumbToJsonPathConverter, created when the object is first used, and hands that
 * same instance to every caller.
 */
package io.ralraro.openapi.exampleresults

import io.ralraro.core.BreadCrumbToJsonPathConverter

object JsonPathConverterHolder {
    private val dotSeparator = "."
    private val slashSeparator = "/"
    private val converter = BreadCrumbToJsonPathConverter()

    fun getConverter(): BreadCrumbToJsonPathConverter {
        return converter
    }
}
