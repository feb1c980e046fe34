package io.ralraro.openapi.service

// Program object missing from the parts: io.ralraro.openapi.service.OpenApiExamplePreProcessorAttributes
// (written from its callers).
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.value.Value
import io.ralraro.enterprise.template.trace.TemplateTraceIndex

/** The attributes the OpenAPI example pre-processor records on a loaded example. */
object OpenApiExamplePreProcessorAttributes {
    const val TRACE_INDEX = "templateTraceIndex"

    /** Where the templates of the example file ended up in the loaded example, if it had any. */
    @Suppress("UNCHECKED_CAST")
    fun getTraceIndex(attributes: PreProcessorAttributes?): TemplateTraceIndex<Value>? =
        attributes?.get(TRACE_INDEX) as? TemplateTraceIndex<Value>
}
