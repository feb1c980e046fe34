/*
 * Identifies an example by operation text, example name and an optional suffix. The factories
 * build keys from a document pointer, using the document's identity path as the operation and the
 * pointer text as the example name.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

data class ExampleKey(
    val operation: String,
    val exampleName: String,
    val suffix: String? = null,
) {
    /**
     * Joins the fields with no separator, so operation "a" with name "bc" and operation "ab" with
     * name "c" both print "abc". A non-null suffix is appended in brackets, such as "[x]".
     */
    override fun toString(): String {
        return buildString {
            append(operation)
            append(exampleName)
            suffix?.let { append("[$it]") }
        }
    }

    companion object {
        fun fromNode(pointer: DocumentPointer): ExampleKey {
            return ExampleKey(
                operation = pointer.document.identity.path.toString(),
                exampleName = pointer.pointer.toString(),
            )
        }

        /**
         * Uses the same mapping as fromNode but sets the suffix, so keys for the same node differ
         * in equality when their suffixes differ.
         */
        fun fromNodeWithSuffix(pointer: DocumentPointer, suffix: String): ExampleKey {
            return ExampleKey(
                operation = pointer.document.identity.path.toString(),
                exampleName = pointer.pointer.toString(),
                suffix = suffix,
            )
        }
    }
}
