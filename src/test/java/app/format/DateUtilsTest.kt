package app.format

import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Number and date texts shown in lists and typed into coordinate fields. */
class DateUtilsTest {
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
    }

    @Test
    fun decimalsRoundInTheUsersLocaleAndParseBack() {
        Locale.setDefault(Locale.US)
        assertEquals("12.35", DateUtils.formatFloat(12.345678f, 2))
        assertEquals("3", 2.6.formatDouble(0))
        Locale.setDefault(Locale.GERMANY)
        val text = NumberUtils.formatDouble(113.2654321, 7)
        assertEquals("113,2654321", text)
        assertEquals(113.2654321, NumberUtils.parseCommaDecimal(text), 1e-9)
    }

    @Test
    fun datesFormatAndParseInThePatternAsked() {
        val millis = 1_700_000_000_000L
        assertEquals("2023/11/14", DateUtils.formatMillis(millis, "yyyy/MM/dd"))
        assertEquals("202311142213", DateUtils.formatSeconds(millis / 1000, "yyyyMMddHHmm"))
        assertEquals(1_699_999_980_000L, DateUtils.parseDate("20231114-221300", "yyyyMMdd-HHmmss"))
        assertEquals(0L, DateUtils.parseDate("not a date", "yyyyMMdd-HHmmss"))
    }
}
