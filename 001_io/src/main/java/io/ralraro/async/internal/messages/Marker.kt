/*
 * Declares Marker, an interface with no members that other types can implement.
 */
package io.ralraro.async.internal.messages

interface Marker
