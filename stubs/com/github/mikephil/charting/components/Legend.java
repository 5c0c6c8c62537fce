// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): the legend (a row of data set labels under the chart).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
