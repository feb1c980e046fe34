/*
 * Implements MismatchMessages by reusing DefaultMismatchMessages and overriding only the
 * unexpected-key wording, which concerns security schemes.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.MismatchMessages

internal object SecuritySchemeMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        DefaultMismatchMessages.mismatchMessage(expected, actual)

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        DefaultMismatchMessages.expectedKeyWasMissing(keyLabel, keyName)

    /**
     * For example, label "query" and name apiKey give: Example of query security scheme "apiKey"
     * can only be added in external examples.
     */
    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "Example of $keyLabel security scheme \"$keyName\" can only be added in external examples."
}
