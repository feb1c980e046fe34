// Stand-in for the missing shared library: io.ralraro.reporter.internal.dto.operation.APIOperation (written from its callers).
package io.ralraro.reporter.internal.dto.operation

import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation

/** An operation of a specification that tests and mocks are counted against. */
interface APIOperation {
    /** Protocol key of the operation (http, grpc, graphql, kafka...). */
    val protocolKey: String

    /** The operation as written into a CTRF report. */
    fun toCtrfOperation(): CtrfOperation
}
