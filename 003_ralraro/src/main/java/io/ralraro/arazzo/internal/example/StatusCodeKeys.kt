/*
 * Defines one shared string constant for the status code key.
 */
package io.ralraro.arazzo.internal.example

const val STATUS_CODE_KEY = "statusCode"
