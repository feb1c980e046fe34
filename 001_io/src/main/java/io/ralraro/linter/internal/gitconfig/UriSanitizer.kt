/*
 * Rebuilds a URI from scheme, authority, path, query and fragment to drop the user info.
 */
package io.ralraro.linter.internal.gitconfig

import java.net.URI

internal fun URI.stripUserInfo(): URI? {
    // Same instance when there is no user info.
    if (rawUserInfo == null) return this
    val rawAuthority = rawAuthority ?: return null
    // Keeps text after the last '@', so user:x@host:8080 becomes host:8080.
    val newAuthority = rawAuthority.substringAfterLast('@')
    val sanitized =
        buildString {
            append(scheme)
            append("://")
            append(newAuthority)
            append(rawPath)
            rawQuery?.let { append('?').append(it) }
            rawFragment?.let { append('#').append(it) }
        }
    // Null if the rebuilt string does not parse.
    return runCatching { URI(sanitized) }.getOrNull()
}
