package io.ralraro.studio.internal.core.studio.openapi.example.rows

/**
 * Private to this file; response content types are keyed to their stub source context.
 */
private data class OpenApiStatusGroup(val count: Int, val respContentTypes: Map<String, StubSourceContext>)
