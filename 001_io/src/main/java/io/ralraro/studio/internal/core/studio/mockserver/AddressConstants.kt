/*
 * Holds the bind address that listens on every IPv4 interface.
 */
package io.ralraro.studio.internal.core.studio.mockserver

const val ANY_ADDRESS = "0.0.0.0"
