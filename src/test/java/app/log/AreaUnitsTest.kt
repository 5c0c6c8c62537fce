/*
 * Checks the area helpers against AppConfig.area, the unit setting: 0 mu, 1 acre, 2 ha. Values go
 * in as mu and come out scaled, formatted and named for that unit; e.g. 150 mu shows as 10.00ha,
 * since 150 / 15 = 10.
 */
package app.log

import android.widget.TextView
import app.config2.AppConfig
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Field areas are kept in mu and shown in the unit the user chose in the settings. */
@RunWith(RobolectricTestRunner::class)
class AreaUnitsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Pins the locale so the decimal separator matches the expected strings.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun areaInTheChosenUnitWithItsName() {
        val config = AppConfig(context)
        // The context helpers read this setting, so each change affects the calls after it.
        config.area = 0
        assertEquals("150.00mu", context.formatAreaWithUnit(150f))
        config.area = 1
        assertEquals("16.47acre", context.formatAreaWithUnit(100f))
        config.area = 2
        assertEquals("10.00ha", context.formatAreaWithUnit(150f))
        // above 1000 in the chosen unit one decimal is kept
        assertEquals("1000.1ha", context.formatAreaWithUnit(15001.5f))
        assertEquals("Estimated area: 10.00 ha", context.getEstimateText(150f))
        val view = TextView(context)
        view.setAreaTypeText()
        assertEquals("Area (ha)", view.text.toString())
        context.setAreaValueText(150f, view)
        // setAreaValueText shows one decimal, unlike formatAreaWithUnit's two.
        assertEquals("10.0", view.text.toString())
    }

    @Test
    fun ratesAndValuesScaleByUnitType() {
        // Here the unit type is passed in, not read from AppConfig.
        assertEquals(16.47f, scaleAreaValue(100f, 1), 0.01f)
        assertEquals(6.67f, scaleAreaValue(100f, 2), 0.01f)
        assertEquals(41.67f, scaleAreaValue(100f, 3), 0.01f)
        assertEquals(100f, scaleAreaValue(100f, 0), 0f)
        assertEquals("Rate (L/ha)", context.sprayAreaText(2))
        assertEquals("kg/acre", context.seedRateUnit(1))
        // 100 mu in ha is 6.666…, rounded to two places.
        assertEquals("6.67", formatAreaValue(2, 100f, 2))
        assertEquals(true, isHectareUnit(2) && isAcreUnit(1) && !isAcreUnit(2))
    }
}
