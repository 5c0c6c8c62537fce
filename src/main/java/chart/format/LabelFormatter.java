/*
 * Maps an axis value to a label by index and returns an empty string for any position that is not
 * a valid index.
 */
package chart.format;

public class LabelFormatter extends ValueFormatter {
    private String[] labels = new String[0];
    private int labelCount = 0;

    public void setLabels(String[] labels) {
        String[] labels2;
        // Null is stored as an empty array, so format never reads a null array.
        if (labels == null) {
            labels2 = new String[0];
        } else
            labels2 = labels;
        this.labels = labels2;
        this.labelCount = labels2.length;
    }

    @Override
    public String format(float i) {
        int i2 = Math.round(i);
        // A label is returned only when rounding and truncation agree: 2.4 gives labels[2], but
        // 2.6 rounds to 3 and truncates to 2, so it gives "".
        return (i2 < 0 || i2 >= this.labelCount || i2 != ((int) i)) ? "" : this.labels[i2];
    }
}
