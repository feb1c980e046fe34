package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Whether a proxy exchange was forwarded to the target or answered by a mock.
 */
@Serializable
enum class TrafficKind {
    PROXY,
    MOCK
}
