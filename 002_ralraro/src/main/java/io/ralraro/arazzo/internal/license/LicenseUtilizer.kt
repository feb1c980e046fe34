/*
 * Adds an extension that forwards to LicenseResolver.utilize for the ARAZZO product, always adding
 * ArazzoContractTests.skip to the caller's skipped set.
 */
package io.ralraro.arazzo.internal.license

import io.ralraro.arazzo.internal.flow.ArazzoContractTests
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct

fun LicenseResolver.utilize(mode: Enum<*>, key: String? = null, skipped: Set<String> = emptySet()) {
    this.utilize(product = LicensedProduct.ARAZZO , licenseKey = key, executionMode = mode, skipped = skipped + ArazzoContractTests.skip)
}
