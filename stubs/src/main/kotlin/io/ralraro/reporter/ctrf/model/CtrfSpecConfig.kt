// Stand-in for the missing shared library: io.ralraro.reporter.ctrf.model.CtrfSpecConfig (written from its callers).
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude

/** Where a specification of a CTRF report comes from and how it was exercised. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfSpecConfig(
    val protocol: String,
    val specType: String,
    val specification: String,
    val sourceProvider: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val testType: String
)
