/*
 * Supplies the Arazzo trial license by naming a fixed classpath file for the shared classpath
 * provider base.
 */
package io.ralraro.arazzo.internal.license

import io.ralraro.license.core.providers.AbstractClasspathLicenseProvider

class TrialLicenseProvider : AbstractClasspathLicenseProvider(
    LICENSE_FILE_NAME,
    20
) {
    companion object {
        private const val LICENSE_FILE_NAME = "ralraro-default-trial-license-arazzo.txt"
    }
}
