/*
 * Lists the outcomes an admission check can report.
 */
package io.ralraro.enterprise.exec.internal.insights

public enum class AdmissionStatus {
    ACCEPTED,

    CAPACITY_EXCEEDED,

    UNAVAILABLE,
}
