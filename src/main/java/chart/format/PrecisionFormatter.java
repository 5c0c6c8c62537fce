/*
 * Formats values with a configurable count of decimal places; setDecimals rebuilds the
 * DecimalFormat, so precision can change after construction.
 */
package chart.format;

import java.text.DecimalFormat;

public class PrecisionFormatter extends ValueFormatter {
    protected DecimalFormat decimalFormat;
    protected int decimals;

    public PrecisionFormatter(int i) {
        setDecimals(i);
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
        // For decimals 3 the pattern is ###,###,###,##0.000, so 0.5f formats as 0.500; zero or
        // negative decimals give a whole-number pattern.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < decimals; i++) {
            if (i == 0) {
                buffer.append(".");
            }
            buffer.append("0");
        }
        this.decimalFormat = new DecimalFormat("###,###,###,##0" + buffer.toString());
    }

    @Override
    public String format(float value) {
        double number = (double) value;
        return this.decimalFormat.format(number);
    }
}
