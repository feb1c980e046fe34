/*
 * Serializable reasons telling why a path takes part in a rename.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class RenameReason {
    ASSOCIATED_OVERLAY,
    ASSOCIATED_EXAMPLES,
    ASSOCIATED_DICTIONARY,
    SELECTED_SPECIFICATION,
    RALRARO_CONFIGURATION,
    ASSOCIATED_ARAZZO_INPUTS,
}
