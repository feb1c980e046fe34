/*
 * Signals that a required profile value was absent, naming the value.
 */
package io.ralraro.arazzo.internal.profile

internal class MissingProfileValueException(name: String) : ProfileException("Required profile value '$name' is missing")
