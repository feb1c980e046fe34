/*
 * Base profile failure; as an IllegalArgumentException, broader argument catches also receive it.
 */
package io.ralraro.arazzo.internal.profile

internal open class ProfileException(message: String) : IllegalArgumentException(message)
