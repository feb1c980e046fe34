/*
 * Chooses whether a merge keeps the right (OVERWRITE) or left (RETAIN) side.
 */
package io.ralraro.arazzo.internal.merge

enum class OverwriteMode { OVERWRITE, RETAIN }
