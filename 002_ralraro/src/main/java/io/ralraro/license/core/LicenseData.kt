/*
 * Wraps a LicenseDetails behind read-only properties: each getter and the utilize and exceedsLimit
 * calls forward straight to it, so every access reads the current value from the wrapped details.
 */
package io.ralraro.license.core

import io.ralraro.license.core.a.LicenseDetails
import java.net.URL
import java.security.PublicKey
import ralraro_license.org.joda.time.LocalDate
import ralraro_license.org.joda.time.Period

class LicenseData(private val details: LicenseDetails) {

    val licensee: String get() = details.licensee
    val startDate: LocalDate get() = details.startDate
    val period: Period get() = details.period
    val licenseType: LicenseType get() = details.licenseType
    val rateLimit: Int get() = details.rateLimit
    val remainingLimitValue: Int get() = details.remainingLimitValue
    val endDate: LocalDate get() = details.endDate
    val organisationId: String? get() = details.organisationId
    val insightsServerURL: URL? get() = details.insightsServerURL

    fun utilize(product: LicensedProduct) = details.utilize(product)

    fun exceedsLimit(count: Int, product: LicensedProduct) = details.exceedsLimit(count, product)

    override fun toString() = details.toString()
    /**
     * Returns true for the same instance, or when the wrapped details equal the object passed in.
     */
    override fun equals(other: Any?) = super.equals(other) || details == other
    /**
     * Starts from the details' hash and folds in each exposed property with the usual
     * multiply-by-31 step, treating a null organisationId or insightsServerURL as 0.
     */
    override fun hashCode(): Int {
        var result = details.hashCode()
        result = 31 * result + rateLimit
        result = 31 * result + remainingLimitValue
        result = 31 * result + licensee.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + licenseType.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (organisationId?.hashCode() ?: 0)
        result = 31 * result + (insightsServerURL?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Forwards the key and product names to LicenseDetails.setup, which yields the LicenseData
         * returned here.
         */
        fun setup(publicKey: PublicKey, licensedProducts: List<String>): LicenseData {
            return LicenseDetails.setup(publicKey, licensedProducts)
        }
    }
}
