/*
 * Pairs a scenario string with a message string as one plain value.
 */
package io.ralraro.enterprise.exec.internal.ctrf

data class FailedTest(val scenario: String, val message: String)
