package io.ralraro.async.internal.wire

/**
 * Helpers for the Confluent Schema Registry wire format, where a fixed-length header precedes the
 * serialized payload.
 */
object ConfluentWireFormat {
    /**
     * Returns the payload without the Confluent wire format header.
     */
    fun stripHeader(bytes: ByteArray): ByteArray {
        require(bytes.size >= HEADER_LENGTH) { "Missing Confluent wire format header from the byteArray." }
        require(bytes[0] == 0.toByte()) { "Missing magic byte from the byteArray." }
        // The 5-byte header is dropped, so a 7-byte input yields a 2-byte payload and a 5-byte
        // input yields an empty one.
        return bytes.copyOfRange(HEADER_LENGTH, bytes.size)
    }

    private const val HEADER_LENGTH: Int = 5 // length of the wire format header, starting with the magic byte

    const val NO_FLAGS: Int = 0
}
