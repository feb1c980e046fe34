package io.ralraro.arazzo.internal.execution

/**
 * Tags reported with each licence use: the labels of the current run's thread context.
 */
internal object LicenseUsage {
    val tags: Set<String>
        get() = ArazzoContractTests.getTags()
}
