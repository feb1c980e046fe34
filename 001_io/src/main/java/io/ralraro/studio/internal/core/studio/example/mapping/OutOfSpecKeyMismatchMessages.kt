/*
 * Implements MismatchMessages by forwarding the mismatch and missing-key texts to
 * DefaultMismatchMessages and replacing only the unexpected-key text.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.MismatchMessages

internal object OutOfSpecKeyMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        DefaultMismatchMessages.mismatchMessage(expected, actual)

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        DefaultMismatchMessages.expectedKeyWasMissing(keyLabel, keyName)

    /**
     * The key name is quoted. For example, label "header" and name X-Trace give: Example of
     * out-of-spec header "X-Trace" can only be added in external examples.
     */
    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "Example of out-of-spec $keyLabel \"$keyName\" can only be added in external examples."
}
