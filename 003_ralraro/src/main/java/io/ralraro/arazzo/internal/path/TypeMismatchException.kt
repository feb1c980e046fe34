/*
 * Defines an unchecked exception naming the expected and found classes.
 */
package io.ralraro.arazzo.internal.path

import kotlin.reflect.KClass

class TypeMismatchException(expected: KClass<*>, found: KClass<*>) : RuntimeException("Type mismatch. Expected ${expected.simpleName} but found ${found.simpleName}")
