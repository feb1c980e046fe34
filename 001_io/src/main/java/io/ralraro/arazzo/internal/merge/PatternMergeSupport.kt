/*
 * Declares an empty class that holds no state or behavior.
 */
package io.ralraro.arazzo.internal.merge

class PatternMergeSupport
