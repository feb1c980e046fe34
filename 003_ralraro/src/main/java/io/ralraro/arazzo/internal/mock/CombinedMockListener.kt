/*
 * Joins the async mock listener and mock event listener contracts into one type.
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.stub.listener.MockEventListener

internal interface CombinedMockListener : AsyncMockListener, MockEventListener
