/*
 * Validates repository URLs and removes credentials from them, handling both scp-style
 * user@host:path strings and scheme-based URIs.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.net.URI

private val scpLikePattern = Regex("^[^@/:]+@[^/:]+:.+$")

fun String.isValidRepositoryUrl(): Boolean {
    if (any { it.isWhitespace() || it.isISOControl() }) return false
    // Scp-style strings are accepted without URI parsing.
    if (scpLikePattern.matches(this)) return true

    // Unparseable URLs are reported as invalid instead of throwing.
    val uri = runCatching { URI(this) }.getOrNull() ?: return false
    if (uri.host.isNullOrBlank()) return false
    // http and https accept any path, ssh needs a non-blank path, and every other scheme is
    // rejected.
    return when (uri.scheme?.lowercase()) {
        "https", "http" -> true
        "ssh" -> !uri.path.isNullOrBlank()
        else -> false
    }
}

fun String.stripCredentials(): String {
    // Scp-style strings keep their user and lose only any query or fragment.
    if (scpLikePattern.matches(this)) return substringBefore('?').substringBefore('#')

    val uri = URI(this)
    // Throws IllegalStateException when the scheme or authority is missing; a malformed string
    // fails earlier in the URI constructor.
    val scheme = checkNotNull(uri.scheme) { "Repository URL must have a scheme." }
    val authority = checkNotNull(uri.rawAuthority) { "Repository URL must have an authority." }
    val userInfo = uri.rawUserInfo
    val sanitizedAuthority =
        when {
            userInfo == null -> authority
            scheme.equals("ssh", ignoreCase = true) -> {
                val username = userInfo.substringBefore(':')
                val host = authority.substringAfterLast('@')
                if (username.isBlank()) host else "$username@$host"
            }
            else -> authority.substringAfterLast('@')
        }
    return buildString {
        append(scheme).append("://").append(sanitizedAuthority).append(uri.rawPath.orEmpty())
    }
}

/**
 * Object form of the URL checks above, for callers that pass the URL as an argument.
 */
object RepositoryUrls {
    fun isValidRepositoryUrl(url: String): Boolean = url.isValidRepositoryUrl()

    fun stripCredentials(url: String): String = url.stripCredentials()
}
