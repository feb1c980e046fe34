/*
 * Declares an empty class with no members or behaviour.
 */
package io.ralraro.arazzo.internal.pathpattern

class PathVisitorHelper
