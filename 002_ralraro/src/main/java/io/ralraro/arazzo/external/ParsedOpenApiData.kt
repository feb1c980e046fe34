/*
 * Bundles a Feature with a base URL string into one immutable value.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Feature

data class ParsedOpenApiData(val feature: Feature, val baseUrl: String)
