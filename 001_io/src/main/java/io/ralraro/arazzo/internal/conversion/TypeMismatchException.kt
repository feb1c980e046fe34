/*
 * Signals a value of the wrong class, naming both the expected and the found class.
 */
package io.ralraro.arazzo.internal.conversion

import kotlin.reflect.KClass

class TypeMismatchException(expected: KClass<out Any>, found: KClass<out Any>) :
    RuntimeException("Type mismatch. Expected ${expected.simpleName} but found ${found.simpleName}")
