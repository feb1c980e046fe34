/*
 * Reads a CTRF JSON file into a CtrfReport with Jackson and returns any failure as an error result
 * instead of throwing it.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.reporter.ctrf.model.CtrfReport
import java.nio.file.Path

class CtrfReportParser(private val mapper: ObjectMapper = ObjectMapper()) {
    fun parse(path: Path): CtrfParseResult {
        return try {
            CtrfParseResult(report = mapper.readValue(path.toFile(), CtrfReport::class.java))
        } catch (e: Exception) {
            // Uses the exception's class name when it has no message, then a fixed text, so error
            // is never null here.
            CtrfParseResult(error = e.message ?: (e::class.simpleName ?: "Unknown CTRF parse error"))
        }
    }
}
