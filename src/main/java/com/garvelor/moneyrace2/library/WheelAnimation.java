/*
 * Rotates a view like RotateAnimation. On each frame it reads the current angle back from the
 * transformation matrix and calls the listener once per sector boundary crossed. Boundaries are
 * thresholds that start half a sector below the first angle and step down by sectorSize, wrapping
 * through the 0/360 seam. Crossing counters keep that seam from firing a spurious call or missing
 * one.
 */
package com.garvelor.moneyrace2.library;

import android.graphics.Matrix;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class WheelAnimation extends RotateAnimation {
    public interface SpinListener {
        void onSpin();
    }
    private int sectorCount = 0;
    private int sectorSize = 360;
    /**
     * Counts crossings since the last pass through sectorCount of them. It also sets how far below
     * firstAngle the first threshold lies.
     */
    private int sectorIndex = 0;
    private int spins = 0;
    private float prevAngle = -1;
    private float firstAngle = -1;
    private Boolean movingBack = false;
    private float targetAngle = -1;
    private float lastThreshold = -1;
    private int lowCrossings = 0;
    private int highCrossings = 0;

    private SpinListener listener = null;

    public WheelAnimation(float fromDegrees, float toDegrees, int pivotXType,
                          float pivotXValue, int pivotYType, float pivotYValue,
                          int sectorCount, SpinListener listener) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
        this.sectorCount = sectorCount;
        // Integer division: 8 sectors give 45 degrees, 7 give 51, and 0 throws
        // ArithmeticException.
        this.sectorSize = 360 / sectorCount;
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // get current angle of rotation
        if (listener != null) {
            Matrix matrix = t.getMatrix();
            float values[] = new float[9];
            matrix.getValues(values);
            // atan2 of matrix entries 1 and 0 gives the rotation, rounded to whole degrees, from
            // -180 to 180. Negatives are moved into 0..359, so -30 becomes 330.
            float angle = (float) Math.round(Math.atan2(values[1], values[0]) * (180 / Math.PI));
            if (angle < 0)
                angle += 360;
            // The first frame fixes the start angle; 0 is treated as 360 so thresholds start just
            // below 360. With firstAngle 90, sectorIndex 0 and 45-degree sectors, the first
            // threshold is 90 - 22 = 68, because sectorSize / 2 is integer division.
            if (firstAngle < 0) {
                if (angle == 0) { // avoid transitions between 0 and 360
                    firstAngle = 360;
                } else {
                    firstAngle = angle;
                }
                // first threshold of the current sector
                targetAngle = firstAngle - ((sectorIndex+1) * (sectorSize / 2));
            }
            // wrap the threshold back into the 0..360 range
            if (targetAngle <= 0) {
                // A threshold at or below 0 moves up by 360. If the angle hasn't yet crossed the
                // seam, movingBack holds off counting until it does, and a low crossing is
                // recorded.
                targetAngle += 360;
                if (angle < targetAngle) { // to avoid transitions between 0 and 360
                    movingBack = true;
                    ++lowCrossings;
                }
            }

            if (prevAngle < 0)
                prevAngle = angle;

            // A rise in angle, such as the jump from near 0 to near 360 at the seam, ends the hold
            // and counts a high crossing.
            if (angle > prevAngle) { // angles are increasing
                movingBack = false;
                ++highCrossings;
            }

            if (angle != prevAngle) {
                Boolean movingForward = !movingBack;
                Boolean reachedThreshold = angle <= targetAngle;
                Boolean angleRose = angle > prevAngle;
                Boolean thresholdWrapped = targetAngle < lastThreshold;
                Boolean moreHighCrossings = highCrossings > lowCrossings;
                // A boundary counts when the angle falls to the threshold. Right after the seam,
                // it also counts when the angle rose, the threshold wrapped above the last one,
                // and high crossings outnumber low ones. Each count moves the next threshold one
                // sector lower, e.g. 68 then 23.
                if (movingForward && (reachedThreshold || (angleRose && thresholdWrapped && moreHighCrossings))) {
                    ++sectorIndex;
                    ++spins;
                    listener.onSpin();
                    lastThreshold = targetAngle;
                    targetAngle -= sectorSize;
                    // Equalising the counters means a later seam jump must add a new high crossing
                    // before the wrapped case can count again.
                    lowCrossings = highCrossings;
                }
                // remember previous angle
                prevAngle = angle;
                if (sectorIndex >= sectorCount) {
                    sectorIndex = 0;
                }
            }
        }
    }
}
