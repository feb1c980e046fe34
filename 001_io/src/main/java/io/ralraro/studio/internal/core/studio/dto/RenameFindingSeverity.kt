/*
 * Serializable severity levels, warning or blocker, for rename findings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class RenameFindingSeverity { WARNING, BLOCKER }
