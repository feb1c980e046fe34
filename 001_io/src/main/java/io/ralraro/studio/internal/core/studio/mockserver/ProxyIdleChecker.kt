package io.ralraro.studio.internal.core.studio.mockserver

import java.util.Date

/**
 * Decides when an idle studio proxy is stopped.
 */
object ProxyIdleChecker {
    /** True once more than timeoutMillis have passed since lastActivity; a non-positive timeout never expires. */
    fun isExpired(lastActivity: Date, timeoutMillis: Long, now: Date = Date()): Boolean =
        timeoutMillis > 0 && now.time - lastActivity.time > timeoutMillis
}
