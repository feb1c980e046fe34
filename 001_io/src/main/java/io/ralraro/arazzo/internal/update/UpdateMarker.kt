/*
 * Declares an empty class with no members.
 */
package io.ralraro.arazzo.internal.update

class UpdateMarker
