package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.io.OutputStream

/**
 * The serializer is stateless across invocations: every call writes through a
 * short-lived stream and discards it.
 */
class PayloadSerializer(
    private val mapper: ObjectMapper = ObjectMapper(),
) {
    /** Returns the serialized byte count, stopping early once it would exceed [maxBytes]. */
    fun measureSize(
        submission: InsightsReportSubmission,
        maxBytes: Long,
    ): MeasureResult {
        val byteCount =
            try {
                // The JSON goes only to a counting sink, so an oversized payload is never held in
                // memory.
                measureBytes(submission, maxBytes)
            } catch (exception: Exception) {
                // The cap exception may arrive wrapped, so the cause chain decides between cap
                // overflow and other failures.
                return if (isCapacityExceeded(exception)) MeasureResult.CapacityExceeded else MeasureResult.SerializationFailure
            }
        // The encoded payload is held in a ByteArray, so its size must fit an Int.
        if (byteCount > Int.MAX_VALUE) return MeasureResult.CapacityExceeded
        return MeasureResult.Measured(byteCount.toInt())
    }

    /** Encodes a submission to UTF-8 JSON bytes. */
    fun serialize(
        submission: InsightsReportSubmission,
        expectedSize: Int,
    ): EncodeResult {
        // expectedSize must come from measureSize on the same submission, since the buffer is
        // allocated at that exact size.
        val buffer = ByteArray(expectedSize)
        val stream = FixedBufferStream(buffer)
        try {
            mapper.writeValue(stream, submission)
        } catch (exception: Exception) {
            return EncodeResult.SerializationFailure
        }
        // The output must fill the buffer exactly; anything shorter is a serialization failure.
        if (stream.position != buffer.size) {
            return EncodeResult.SerializationFailure
        }
        return EncodeResult.Encoded(buffer)
    }

    /** Decodes a submission from UTF-8 JSON bytes. */
    fun deserialize(bytes: ByteArray): InsightsReportSubmission =
        mapper.readValue(bytes, InsightsReportSubmission::class.java)

    private fun measureBytes(
        submission: InsightsReportSubmission,
        maxBytes: Long,
    ): Long {
        val stream = CountingLimitStream(maxBytes)
        mapper.writeValue(stream, submission)
        return stream.count
    }

    /** Walks the cause chain looking for [CapacityExceededException]. */
    private fun isCapacityExceeded(throwable: Throwable): Boolean =
        generateSequence(throwable) { it.cause }.any { it is CapacityExceededException }

    /** Bookkeeping stream that rejects as soon as accepting another byte would exceed [limit]. */
    private class CountingLimitStream(private val limit: Long) : OutputStream() {
        var count: Long = 0
            private set

        override fun write(b: Int) {
            reserve(1)
        }

        override fun write(
            b: ByteArray,
            off: Int,
            len: Int,
        ) {
            reserve(len)
        }

        private fun reserve(byteCount: Int) {
            // Comparing against limit - count cannot overflow; e.g. with limit 10 and count 8, a
            // 2-byte write passes and a 3-byte write throws.
            if (byteCount > limit - count) throw CapacityExceededException()
            count += byteCount
        }
    }

    /**
     * Writes into a fixed-size [buffer] and rejects any write that would exceed it.
     * [position] tracks how many bytes were actually written so the caller can verify
     * that the serializer produced exactly the measured size.
     */
    private class FixedBufferStream(private val buffer: ByteArray) : OutputStream() {
        var position: Int = 0
            private set

        override fun write(b: Int) {
            if (position == buffer.size) throw IOException("Serialized payload exceeded its measured size.")
            buffer[position++] = b.toByte()
        }

        override fun write(
            b: ByteArray,
            off: Int,
            len: Int,
        ) {
            // Output longer than the buffer throws here, and serialize reports it as
            // SerializationFailure.
            if (len > buffer.size - position) throw IOException("Serialized payload exceeded its measured size.")
            b.copyInto(buffer, position, off, off + len)
            position += len
        }
    }

    /**
     * An IOException subtype so it passes through the write path, and private so only this class's
     * cap check matches it.
     */
    private class CapacityExceededException : IOException()
}
