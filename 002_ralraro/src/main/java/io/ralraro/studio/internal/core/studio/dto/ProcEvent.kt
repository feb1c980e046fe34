/*
 * Serializable carrier for one process event; every field has a default, so decoding works when
 * any of them is absent.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.util.RunMode as ProcType
import kotlinx.serialization.Serializable

/**
 * type is a RunMode under a local alias; remove defaults to false, and port stays a string.
 */
@Serializable
data class ProcEvent(
    val type: ProcType? = null,
    val specPath: String? = null,
    val id: String? = null,
    val remove: Boolean = false,
    val host: String? = null,
    val port: String? = null,
    val errorMessage: String? = null,
)
