/*
 * Unchecked exception for configuration errors that carries only the caller's message.
 */
package io.ralraro.linter.internal.gitconfig

internal class ConfigException(message: String) : RuntimeException(message)
