/*
 * Declares an empty class with no members or behavior.
 */
package io.ralraro.arazzo.internal.valuewalk

class Placeholder
