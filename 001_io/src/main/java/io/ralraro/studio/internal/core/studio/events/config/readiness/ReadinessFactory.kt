package io.ralraro.studio.internal.core.studio.events.config.readiness

import io.ralraro.studio.internal.core.studio.config.StudioApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

/**
 * Tells when a started mock can take traffic.
 */
fun interface ReadinessCheck {
    suspend fun check(config: StudioApiConfig, result: MockStartResult): Result<Unit>
}

/**
 * Picks the readiness check for a mock config.
 */
fun interface ReadinessFactory {
    fun create(config: StudioApiConfig): ReadinessCheck
}
