/*
 * Aliases the request message model, so both names denote one type.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.connect

typealias ConnectRequestBodyLike = ConnectRequestMessageObject
