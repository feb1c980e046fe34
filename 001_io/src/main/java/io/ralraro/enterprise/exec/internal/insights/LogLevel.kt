/*
 * Severity levels that EventLog attaches when building a log message.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class LogLevel {
    INFO,
    DEBUG,
}
