/*
 * Holds the key name under which example status codes are stored.
 */
package io.ralraro.arazzo.internal.examples

const val STATUS_CODE_KEY: String = "statusCode"
