package io.ralraro.arazzo.internal.license

import io.ralraro.arazzo.internal.execution.ArazzoContractTests

/**
 * Tags reported with each licence use: the labels of the current run's thread context.
 */
internal object LicenseUsageContext {
    fun usageTags(): Set<String> = ArazzoContractTests.getTags()
}
