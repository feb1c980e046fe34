// Stand-in for the missing shared library: io.ralraro.license.core.url.HttpUrlValidationResult, validateHttpUrl
// (written from their callers).
package io.ralraro.license.core.url

import java.net.URI

/** Outcome of checking that a string is an absolute http(s) URL with a host. */
enum class HttpUrlValidationResult(val message: String) {
    Success("The URL is valid"),
    Blank("The URL is empty"),
    Malformed("The URL could not be parsed"),
    UnsupportedScheme("The URL must start with http:// or https://"),
    MissingHost("The URL has no host")
}

fun validateHttpUrl(url: String): HttpUrlValidationResult {
    if (url.isBlank()) return HttpUrlValidationResult.Blank
    val uri = try {
        URI(url.trim())
    } catch (e: Exception) {
        return HttpUrlValidationResult.Malformed
    }
    val scheme = uri.scheme?.lowercase() ?: return HttpUrlValidationResult.UnsupportedScheme
    if (scheme != "http" && scheme != "https") return HttpUrlValidationResult.UnsupportedScheme
    if (uri.host.isNullOrBlank()) return HttpUrlValidationResult.MissingHost
    return HttpUrlValidationResult.Success
}
