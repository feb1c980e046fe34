package io.ralraro.enterprise.exec.internal.insights

/**
 * An allowed endpoint, with user info stripped, and the value configured for it.
 */
data class ConfiguredEndpoint(
    val endpoint: String,
    val value: String,
)
