// Stand-in for the missing shared library: io.ralraro.reporter.internal.dto.coverage.CoverageStatus, OmittedStatus
// (written from their callers).
package io.ralraro.reporter.internal.dto.coverage

import com.fasterxml.jackson.annotation.JsonValue

enum class CoverageStatus(@get:JsonValue val value: String) {
    COVERED("covered"),
    NOT_COVERED("not covered"),
    NOT_TESTED("not tested"),
    NOT_USED("not used"),
    MISSING_IN_SPEC("missing in spec"),
    NOT_IMPLEMENTED("not implemented"),
    MISMATCH("mismatch"),
    WIP("wip");

    /** Whether the operation counts as exercised when coverage is computed. */
    val isCovered: Boolean get() = this == COVERED || this == MISMATCH || this == WIP
}

enum class OmittedStatus(@get:JsonValue val value: String) {
    NONE("none"),
    EXCLUDED("excluded"),
    DEPRECATED("deprecated")
}
