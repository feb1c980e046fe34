/*
 * Declares an empty class that has no members or behaviour.
 */
package io.ralraro.arazzo.internal.merge

class MergeSupport
