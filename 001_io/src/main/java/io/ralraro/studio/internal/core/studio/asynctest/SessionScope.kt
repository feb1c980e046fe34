/*
 * Gives each block a fresh SessionData, closed when the block returns or throws.
 */
package io.ralraro.studio.internal.core.studio.asynctest

object SessionScope {
    fun <T> useSession(block: (SessionData) -> T): T {
        return SessionData().use(block)
    }
}
