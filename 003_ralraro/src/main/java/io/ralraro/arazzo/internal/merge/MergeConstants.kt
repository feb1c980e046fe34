/*
 * Declares an empty class that holds no members or behavior.
 */
package io.ralraro.arazzo.internal.merge

class MergeConstants {

}
