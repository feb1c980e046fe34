/*
 * Joins the async, gRPC and stub mock listener interfaces into one type, so a single object can
 * receive all three kinds of event.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.grpc.api.GrpcMockListener
import io.ralraro.stub.listener.MockEventListener

internal interface CombinedMockListener : AsyncMockListener, GrpcMockListener, MockEventListener
