// Stand-in for the missing shared library: io.ralraro.license.core.providers.LicensedProductProvider,
// AbstractClasspathLicenseProvider (written from their callers). They only describe products; no licence is read.
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicensedProduct

/** Names a licensed product and the artifact that provides it. */
open class LicensedProductProvider(
    val priority: Int,
    val product: LicensedProduct,
    val group: String,
    val name: String,
    val version: String
)

/** A provider that would load a licence bundled on the classpath; this stand-in never reads it. */
abstract class AbstractClasspathLicenseProvider(val resourceName: String, val priority: Int)
