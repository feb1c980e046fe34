/*
 * Selects how a merge handles two values whose kinds differ.
 */
package io.ralraro.arazzo.internal.merge

enum class ConflictPolicy { PREFER_LEFT, PREFER_RIGHT, THROW_ON_CONFLICT }
