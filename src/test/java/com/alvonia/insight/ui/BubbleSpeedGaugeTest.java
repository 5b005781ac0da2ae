/*
 * Checks that BubbleSpeedGauge keeps a height of 1.12 times its width, limited by whichever
 * offered size runs out first.
 */
package com.alvonia.insight.ui;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleSpeedGaugeTest {

    @Test
    public void measuresOneAndAHundredTwelfthTimesAsTallAsWideWithinTheOfferedSize() {
        BubbleSpeedGauge gauge = new BubbleSpeedGauge(RuntimeEnvironment.getApplication());

        // With 500 by 500 offered, the height is the limit, and the width is 500 / 1.12 ≈ 446.
        gauge.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(446, gauge.getMeasuredWidth());
        assertEquals(500, gauge.getMeasuredHeight());

        // With 500 by 1000 offered, the width is the limit, and the height is 500 × 1.12 = 560.
        gauge.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(500, gauge.getMeasuredWidth());
        assertEquals(560, gauge.getMeasuredHeight());
    }
}
