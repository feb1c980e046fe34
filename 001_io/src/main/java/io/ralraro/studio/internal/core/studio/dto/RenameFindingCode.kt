package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming any code changes the value clients receive and decode.
 */
@Serializable
internal enum class RenameFindingCode {
    PATH_CONFLICT,
    SAME_FILE_NAME,
    SOURCE_NOT_FILE,
    SOURCE_NOT_FOUND,
    INVALID_FILE_NAME,
    EXTENSION_CHANGED,
    INVALID_TEXT_EDIT,
    DESTINATION_EXISTS,
    FILE_UPDATE_CONFLICT,
    OVERLAPPING_TEXT_EDITS,
    OUTSIDE_WORKING_DIRECTORY,
    UNSUPPORTED_SPECIFICATION,
    CONFIGURATION_LOAD_FAILED,
    CONFIGURATION_RENDER_FAILED,
    RENAME_BLOCKED_RUNNING_TEST,
    RENAME_BLOCKED_RUNNING_MOCK,
    CONFIGURATION_RENAME_BLOCKED,
    RENAME_BLOCKED_RUNNING_SUITE,
    RENAME_BLOCKED_RUNNING_REPLAY,
    ASSOCIATED_ARTIFACT_WRONG_KIND,
}
