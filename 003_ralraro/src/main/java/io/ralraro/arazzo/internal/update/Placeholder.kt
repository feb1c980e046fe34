/*
 * Declares an empty class with no members or behavior.
 */
package io.ralraro.arazzo.internal.update

class Placeholder
