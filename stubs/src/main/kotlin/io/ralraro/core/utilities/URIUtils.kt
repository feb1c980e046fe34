// Stand-in for the missing shared library: io.ralraro.core.utilities.URIUtils, consolePrintableURL,
// validateTestOrStubUri (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.QueryParameters
import io.ralraro.license.core.url.HttpUrlValidationResult
import io.ralraro.license.core.url.validateHttpUrl

object URIUtils {
    /** The decoded name/value pairs of a raw query string; the last value wins for a repeated name. */
    fun parseQuery(query: String?): Map<String, String> = QueryParameters.parse(query).asMap()
}

/** A URL a user can open for a server bound to [host]: a wildcard bind address is shown as localhost. */
fun consolePrintableURL(host: String, port: Int): String {
    val printableHost = when (host) {
        "0.0.0.0", "::", "[::]" -> "localhost"
        else -> host
    }
    return "http://$printableHost:$port"
}

fun validateTestOrStubUri(uri: String): HttpUrlValidationResult = validateHttpUrl(uri)
