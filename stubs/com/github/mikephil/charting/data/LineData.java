// Stand-in for MPAndroidChart's LineData (2.x): holds nothing, as nothing draws it.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
    }
}
