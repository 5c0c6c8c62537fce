package app.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** The little-endian reader that the drone protocol's decoders read packet fields with. */
class ByteCodecTest {

    @Test
    fun readerDecodesLittleEndianFieldsAndStopsAtTheLimit() {
        val frame = ByteArray(16)
        ByteCodec.LittleEndian.writeShort(frame, 1, 0xFEDC.toShort())
        ByteCodec.LittleEndian.writeInt(frame, 3, -1)
        ByteCodec.LittleEndian.writeFloat(frame, 7, 12.5f)
        frame[0] = 0xFE.toByte()

        val reader = ByteCodec.ByteReader(frame, 0, 11)
        assertEquals(0xFE.toShort(), reader.readUnsignedByte())
        assertEquals(0xFEDC, reader.readUnsignedShort())
        assertEquals(4294967295L, reader.readUnsignedInt())
        assertEquals(12.5f, reader.readFloat(), 0f)
        // past the limit a read yields 0 and no bytes remain
        assertEquals(0, reader.readUnsignedShort())
        assertEquals(false, reader.hasAvailable(1))
        assertEquals("FEDCFE", ByteCodec.toHexRange(frame, 0, 3))
    }
}
