package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Answer to an upload: the files written and why the others were skipped. */
@Serializable
data class ImportResponse(val imported: List<TreeNode>, val errors: List<String>)
