/*
 * Releases its value only for the matching session id, otherwise null.
 */
package io.ralraro.studio.internal.core.studio

data class SessionSpecific<T>(val sessionId: String, val value: T) {
    fun valueFor(key: String): T? {
        if (key != sessionId) return null
        return value
    }
}
