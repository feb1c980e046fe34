/*
 * Lists the four serializable values a rename result's status can hold.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class SpecificationRenameStatus {
    STALE,
    FAILED,
    SUCCEEDED,
    FAILED_ROLLBACK_INCOMPLETE
}
