package io.ralraro.enterprise.exec.internal.insights

import java.net.URI

object UrlChecks {
    internal fun isHttpUrl(uri: URI): Boolean =
        uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)

    // True only for a bare hostname: no scheme, user info, port, path, query or fragment.
    internal fun isHostOnly(value: String): Boolean {
        // Prefixing a scheme makes the value parse as an authority. Comparing rawAuthority to the
        // input rejects anything the parser split off. "example.com" passes, while
        // "example.com:8080" sets a port and "example.com/x" sets a path.
        val uri = runCatching { URI("https://$value") }.getOrNull() ?: return false
        return !uri.host.isNullOrBlank() &&
            uri.rawAuthority == value &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.rawPath.isEmpty() &&
            uri.rawQuery == null &&
            uri.rawFragment == null
    }
}
