// Stand-in for MPAndroidChart's Entry (2.x): holds nothing, as nothing draws it.
package com.github.mikephil.charting.data;

public class Entry {
    public Entry(float val, int xIndex) {
    }
}
