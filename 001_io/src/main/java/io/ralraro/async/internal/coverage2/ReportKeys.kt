/*
 * String keys shared by the report code.
 */
package io.ralraro.async.internal.coverage2

object ReportKeys {
    const val ASYNC = "async"
    const val SPECIFICATION = "specification"
    const val EMPTY_MESSAGE = "emptyMessage"
    const val OPERATION = "operation"
}
