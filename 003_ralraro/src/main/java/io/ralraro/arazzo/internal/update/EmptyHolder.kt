/*
 * Declares EmptyHolder, an empty class with no members or state.
 */
package io.ralraro.arazzo.internal.update

class EmptyHolder
