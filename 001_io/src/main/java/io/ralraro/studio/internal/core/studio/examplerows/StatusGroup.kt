package io.ralraro.studio.internal.core.studio.examplerows

/**
 * Entry for one response status, split further by response content type.
 */
internal data class StatusGroup(val count: Int, val respContentTypes: Map<String, OpenApiResponseContentTypeGroup>)
