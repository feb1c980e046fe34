/*
 * Holds the outcome of reading one CTRF report, either the parsed report or an error message.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import io.ralraro.reporter.ctrf.model.CtrfReport

data class CtrfParseResult(val report: CtrfReport? = null, val error: String? = null)
