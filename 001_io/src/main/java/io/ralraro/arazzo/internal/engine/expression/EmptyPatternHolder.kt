/*
 * Declares an empty class with no state or behavior.
 */
package io.ralraro.arazzo.internal.engine.expression

class EmptyPatternHolder
