/*
 * Formats chart values with grouped thousands and a fixed count of decimal places, set once
 * through a DecimalFormat pattern built in the constructor.
 */
package chart.format;

import java.text.DecimalFormat;

public class DecimalFormatter extends ValueFormatter {
    protected DecimalFormat decimalFormat;
    protected int digits;

    public DecimalFormatter(int digits) {
        this.digits = digits;
        // Builds the fraction part. For digits 2 the pattern becomes ###,###,###,##0.00, so
        // 1234.5f prints as 1,234.50 with the default locale's separators; for digits 0 or below
        // nothing is appended and values print as whole numbers.
        StringBuffer StringBuffer = new StringBuffer();
        int i = 0;
        while (i < digits) {
            if (i == 0) {
                StringBuffer.append(".");
            }
            StringBuffer.append("0");
            i++;
        }
        this.decimalFormat = new DecimalFormat("###,###,###,##0" + StringBuffer.toString());
    }

    public int getDigits() {
        return this.digits;
    }

    @Override
    public String format(float value) {
        return this.decimalFormat.format((double) value);
    }
}
