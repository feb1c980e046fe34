/*
 * Declares an empty class with no members in this package.
 */
package io.ralraro.grpc.coverage2

class CoverageReportConstants
