/*
 * Declares an empty class with no members, state or behavior.
 */
package io.ralraro.async.internal.coverage

class AsyncReportPlaceholder
