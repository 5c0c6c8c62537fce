/*
 * Checks Checksum's CRC on the standard check string, and that update continues a partial result
 * over the remaining bytes.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ChecksumTest {

    @Test
    fun isCrc16Mcrf4xxAndContinuesAcrossCalls() {
        val data = "123456789".toByteArray()
        // the catalogued check value of CRC-16/MCRF4XX
        assertEquals(0x6F91, Checksum.calculate(data, 0, data.size))
        assertEquals(0x6F91, Checksum.update(Checksum.calculate(data, 0, 4), data, 4, 5))
    }
}
