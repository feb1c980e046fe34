/*
 * Declares the enterprise product to the license system at priority 10, with its group, name and
 * version taken from VersionInfo.
 */
package io.ralraro.enterprise.runtime

import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicensedProductProvider

class EnterpriseLicenseProvider : LicensedProductProvider(
    priority = 10,
    product = LicensedProduct.ENTERPRISE,
    group = VersionInfo.group,
    name = VersionInfo.name,
    version = VersionInfo.version
)
