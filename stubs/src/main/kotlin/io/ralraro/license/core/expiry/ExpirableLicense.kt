// Stand-in for the missing shared library: io.ralraro.license.core.expiry.ExpirableLicense (written from its callers).
package io.ralraro.license.core.expiry

interface ExpirableLicense {
    fun isExpired(): Boolean
}
