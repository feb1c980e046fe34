/*
 * Three-state classification of an expiry: still valid, nearing expiry, or already expired.
 */
package io.ralraro.enterprise.exec.internal.insights

internal enum class ExpiryStatus {
    VALID,
    EXPIRING,
    EXPIRED,
}
