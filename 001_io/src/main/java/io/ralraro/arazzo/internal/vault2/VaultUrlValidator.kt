/*
 * Checks Vault settings, returning an error message, or null when the URL is usable.
 */
package io.ralraro.arazzo.internal.vault2

import io.ralraro.license.core.url.HttpUrlValidationResult
import io.ralraro.license.core.url.validateHttpUrl
import java.net.URI
import java.net.URISyntaxException

object VaultUrlValidator {
    /**
     * Whitespace and slashes are stripped first, so " / " or "//" count as blank.
     */
    fun isBlankPath(path: String): Boolean = path.trim().trim('/').isBlank()

    fun validateUrl(url: String): String? {
        val normalizedUrl = url.trimEnd('/')
        val urlValidation = validateHttpUrl(normalizedUrl)
        if (urlValidation != HttpUrlValidationResult.Success) {
            return "HashiCorp Vault URL is invalid: ${urlValidation.message}"
        }

        val uri = try {
            URI(normalizedUrl)
        } catch (e: URISyntaxException) {
            return "HashiCorp Vault URL is invalid"
        }

        // Refused even when the URL otherwise parses.
        if (uri.rawUserInfo != null || uri.query != null || uri.fragment != null) {
            return "HashiCorp Vault URL must not include user information, query parameters, or a fragment"
        }
        return null
    }
}
