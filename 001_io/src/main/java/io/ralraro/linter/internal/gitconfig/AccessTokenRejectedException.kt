/*
 * Unchecked exception with a fixed message about a rejected or expired access token.
 */
package io.ralraro.linter.internal.gitconfig

internal class AccessTokenRejectedException : RuntimeException("The configuration repository access token was rejected or has expired.")
