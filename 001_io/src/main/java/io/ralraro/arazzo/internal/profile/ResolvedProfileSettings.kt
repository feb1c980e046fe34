/*
 * Security and vault settings chosen for one binding; null means none selected.
 */
package io.ralraro.arazzo.internal.profile

import io.ralraro.arazzo.internal.auth.SecurityConfig
import io.ralraro.arazzo.internal.vault.SecretSource

data class ResolvedProfileSettings(
    val security: SecurityConfig?,
    val vault: SecretSource?
)
