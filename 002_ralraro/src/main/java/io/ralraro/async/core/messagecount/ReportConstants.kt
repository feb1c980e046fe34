/*
 * Holds shared key names and the base directory under which message count reports are written.
 */
package io.ralraro.async.core.messagecount

object ReportConstants {

    internal const val specificationKey = "specification"
    internal const val emptyMessageKey = "emptyMessage"

    internal const val operationKey = "operation"
    internal const val reportDirectory = "build/reports/ralraro"
}
