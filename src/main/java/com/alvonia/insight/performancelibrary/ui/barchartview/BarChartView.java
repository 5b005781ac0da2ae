/*
 * Draws a horizontal bar chart: a name column on the left, one bar per BarItem whose length grows
 * with a spring animation, a value label inside or beside each bar, vertical marker lines at
 * intermediate values, and a legend row at the bottom. setData creates one spring per bar and
 * posts mRunnableAnimation, which calls invalidate every 15 ms until every spring reports
 * finished. onDraw advances each spring by reading its position, so the animation moves only as
 * frames are drawn. onMeasure and onSizeChanged fix the pixel sizes that calcDimensions turns into
 * the bar scale, and an IntermediateListener can be told when one chosen bar passes each
 * intermediate and the cap.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.StyleData;

public class BarChartView extends View {

    private static final String TAG = BarChartView.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final double MILLIMETER_PER_INCH = 25.4;
    private static final double HEIGHT_BAR_MULTI_MM = 5;
    private static final double HEIGHT_BAR_SINGLE_MM = 5;
    private static final double HEIGHT_SPACER_MM = 3;
    public static final double HEIGHT_LEGEND_MM = 3;

    public static final double WIDTH_BAR_TEXT_MM = 14;
    public static final double WIDTH_PADDING_BAR_TEXT_MM = 1;

    /**
     * Delay between reposts of mRunnableAnimation while any spring is still moving.
     */
    private static final long ANIMATION_REFRESH_MILLIS = 15;

    private static final String FORMAT_THOUSANDS_SEPARATOR = "%,d";
    /**
     * setData replaces this with a pattern built from numberOfDecimals; e.g. 2 decimals gives
     * "%,.2f", so 12345.678 shows as "12,345.68".
     */
    private String mValueFormat = "%.2f";
    private String mNotEnoughDataText = "";

    private BarData mBarData;

    private int mWidth;
    private int mWidthBarTextPx;
    private int mWidthPaddingBarTextPx;
    /**
     * Pixel width of the bar area, which is the view width minus the name column; a bar at or
     * above capValue fills it.
     */
    private int mWidthBarMaximumPx;
    /**
     * Width a bar of maxValue would have at the scale where capValue fills mWidthBarMaximumPx; it
     * is larger than mWidthBarMaximumPx when capValue is below maxValue.
     */
    private int mWidthBarTheoreticalMaximumPx;

    private int mHeight;
    private int mBarHeightMultiPx;
    private int mBarHeightSinglePx;
    private int mBarSpacerHeightPx;
    private int mHeightLegendPx;
    /**
     * Height of "TEST" in the bar-name paint at its initial size, used to center value labels
     * vertically.
     */
    private int mHeightTextValuePx;

    private int mColorBarLegend = Color.WHITE;
    private int mColorBarChart = Color.WHITE;
    private int mColorBarChartValue = Color.WHITE;
    private int mColorBarChartValueOutside = Color.WHITE;
    private int mColorChartLegend = Color.WHITE;
    private int mBackgroundColorBarChart;
    private NinePatchDrawable mShadow9Patch;

    private Paint mPaintBarTextValue;
    private Paint mPaintLegendStart;
    private Paint mPaintLegendEnd;
    private Paint mPaintLegendIntermediate;
    private Paint mPaintBarChartValue;
    private Paint mPaintBarChartValueOutside;
    private Paint mPaintBar;
    private Paint mPaintBarBackground;

    /**
     * One spring per bar, in the same order as mBarData.items.
     */
    private SpringDynamics[] mSpringDynamics;

    private boolean mAnimationDisabled = false;
    private boolean mIsMultiColored = false;

    private IntermediateListener mIntermediateListener;
    /**
     * Index into mBarData.items of the only bar whose animation is checked against intermediates.
     */
    private int mBarListenerIndex;
    /**
     * One flag per intermediate plus a last slot for the cap, so each event is reported once per
     * setData.
     */
    private boolean[] mIntermediateReported;

    /**
     * X offset of each intermediate from the start of the bar area, filled by calcDimensions.
     */
    private float[] mIntermediatesPx;

    private OnAnimationFinishedListener mOnAnimationFinishedListener;

    public BarChartView(Context context) {
        super(context, null);
        init(null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(attrs);
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * A null argument is ignored and the previous data stays. A capValue of 0 is replaced by
     * maxValue, so bars then scale straight to maxValue. The closing order matters: requestLayout
     * because the height depends on the item count, calcDimensions with the current width
     * (onSizeChanged recomputes once the size is known), then removeCallbacks before post so only
     * one animation loop runs.
     */
    public void setData(BarData barData) {
        if (barData != null) {

            mBarData = barData;

            if (mBarData.capValue == 0) {
                mBarData.capValue = mBarData.maxValue;
            }

            // New springs restart every bar from minValue toward its own value on each call.
            mSpringDynamics = new SpringDynamics[barData.items.length];
            for (int i = 0; i < barData.items.length; i++) {
                mSpringDynamics[i] = new SpringDynamics(10, 0.5f);
                mSpringDynamics[i].setAnimationPositions(mBarData.minValue, (float)mBarData.items[i].value);
            }
            mValueFormat = "%,." + mBarData.numberOfDecimals + "f";

            if (mBarData.intermediates == null) {
                mIntermediatesPx = null;
                mIntermediateReported = null;
            }else{
                mIntermediatesPx = new float[mBarData.intermediates.length];
                // The extra last slot tracks reaching capValue; a new array means every event can
                // be reported again.
                mIntermediateReported = new boolean[mBarData.intermediates.length + 1];
            }

            requestLayout();
            calcDimensions();
            removeCallbacks(mRunnableAnimation);
            post(mRunnableAnimation);
        }
    }

    /**
     * Sets the scale so that capValue maps to mWidthBarMaximumPx: with a 600 px bar area, capValue
     * 60 and maxValue 100, the theoretical maximum is 600 / 60 * 100 = 1000 px, and an
     * intermediate of 30 lands at 30 / 100 * 1000 = 300 px. Until onSizeChanged runs,
     * mWidthBarMaximumPx is 0, so every width comes out 0.
     */
    private void calcDimensions() {

        if (mBarData != null) {
            mWidthBarTheoreticalMaximumPx = (int) ((double) mWidthBarMaximumPx / mBarData.capValue * mBarData.maxValue);

            if (mIntermediatesPx != null) {
                for (int i = 0; i < mBarData.intermediates.length; i++) {

                    mIntermediatesPx[i] = (float) mBarData.intermediates[i] / mBarData.maxValue * mWidthBarTheoreticalMaximumPx;
                }
            }
        }
    }

    /**
     * Reused rectangle for text measurement, so onDraw allocates none.
     */
    Rect mBounds = new Rect();

    /**
     * Converts the millimeter constants to pixels using the vertical dpi, reads colors, the
     * 9-patch and the not-enough-data text from XML attributes when attrs is given, and builds
     * every paint from the color fields. setBarChartStyle calls it again with null, so the paints
     * pick up new colors while the stored values are kept.
     */
    private void init(AttributeSet attrs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // E.g. at 254 ydpi this gives 10 px per mm: bars 50 px, spacer 30 px, legend 30 px, name
        // column 140 px, padding 10 px.
        double pixelPerMm = metrics.ydpi / MILLIMETER_PER_INCH;

        mBarHeightMultiPx = (int) (HEIGHT_BAR_MULTI_MM * pixelPerMm);
        mBarHeightSinglePx = (int) (HEIGHT_BAR_SINGLE_MM * pixelPerMm);
        mBarSpacerHeightPx = (int) (HEIGHT_SPACER_MM * pixelPerMm);
        mHeightLegendPx = (int) (HEIGHT_LEGEND_MM * pixelPerMm);

        mWidthBarTextPx = (int) (WIDTH_BAR_TEXT_MM * pixelPerMm);
        mWidthPaddingBarTextPx = (int) (WIDTH_PADDING_BAR_TEXT_MM * pixelPerMm);

        // Font sizes use scaledDensity, so they follow the user's font scale, while bar geometry
        // follows ydpi.
        int pixelSizeFontLegend = (int) (12 * metrics.scaledDensity);
        int pixelSizeFontBarValue = (int) (16 * metrics.scaledDensity);
        int pixelSizeFontBarText = (int) (16 * metrics.scaledDensity);

        int colorBarLegendDefault = Color.WHITE;
        int colorBarChartDefault = Color.WHITE;
        int colorBarChartValueDefault = Color.WHITE;
        int colorChartLegendDefault = Color.WHITE;
        int colorBarChartValueOutsideDefault = Color.WHITE;
        int backgroundColorBarChartDefault = Color.TRANSPARENT;

        if (attrs != null) {
            // Load attributes
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.PerformanceFragment, 0, 0);

            try {
                // Colors are read as packed ARGB ints; absent attributes fall back to the white or
                // transparent defaults above.
                mColorBarLegend = a.getInt(
                        R.styleable.PerformanceFragment_colorBarLegend,
                        colorBarLegendDefault);

                mColorBarChart = a.getInt(
                        R.styleable.PerformanceFragment_colorBarChart,
                        colorBarChartDefault);

                mColorBarChartValue = a.getInt(
                        R.styleable.PerformanceFragment_colorBarChartValue,
                        colorBarChartValueDefault);

                mColorBarChartValueOutside = a.getInt(
                        R.styleable.PerformanceFragment_colorBarChartValueOutside,
                        colorBarChartValueOutsideDefault);

                mColorChartLegend = a.getInt(
                        R.styleable.PerformanceFragment_colorChartLegend,
                        colorChartLegendDefault);

                mBackgroundColorBarChart = a.getInt(
                        R.styleable.PerformanceFragment_backgroundColorBarChart,
                        backgroundColorBarChartDefault);

                Drawable background9Patch = a.getDrawable(R.styleable.PerformanceFragment_backgroundNinePatchBarChart);
                if (background9Patch != null) {
                    // The attribute must refer to a nine-patch; for any other drawable type this
                    // cast throws ClassCastException.
                    mShadow9Patch = (NinePatchDrawable) background9Patch;
                }

                String textNotEnoughData = a.getString(R.styleable.PerformanceFragment_notEnoughDataText);
                if (textNotEnoughData != null) {
                    mNotEnoughDataText = textNotEnoughData;
                }

            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                a.recycle();
            }
        }

        mPaintBar = new Paint();
        mPaintBar.setColor(mColorBarChart);
        mPaintBar.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaintBarBackground = new Paint();
        mPaintBarBackground.setColor(mBackgroundColorBarChart);
        mPaintBarBackground.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaintBarTextValue = new Paint();
        mPaintBarTextValue.setColor(mColorBarLegend);
        mPaintBarTextValue.setAntiAlias(true);
        mPaintBarTextValue.setTextSize(pixelSizeFontBarText);
        // Right alignment makes every bar name end at the same x, next to its bar.
        mPaintBarTextValue.setTextAlign(Paint.Align.RIGHT);

        mBounds = new Rect();
        // Measured once here; onDraw measures again after shrinking a long name.
        mPaintBarTextValue.getTextBounds("TEST", 0, 4, mBounds);
        mHeightTextValuePx = mBounds.height();

        mPaintLegendStart = new Paint();
        mPaintLegendStart.setColor(mColorChartLegend);
        mPaintLegendStart.setAntiAlias(true);
        mPaintLegendStart.setTextSize(pixelSizeFontLegend);
        mPaintLegendStart.setTextAlign(Paint.Align.LEFT);

        mPaintLegendEnd = new Paint();
        mPaintLegendEnd.setColor(mColorChartLegend);
        mPaintLegendEnd.setAntiAlias(true);
        mPaintLegendEnd.setTextSize(pixelSizeFontLegend);
        mPaintLegendEnd.setTextAlign(Paint.Align.RIGHT);

        mPaintLegendIntermediate = new Paint();
        mPaintLegendIntermediate.setColor(mColorChartLegend);
        mPaintLegendIntermediate.setAntiAlias(true);
        mPaintLegendIntermediate.setTextSize(pixelSizeFontLegend);
        mPaintLegendIntermediate.setTextAlign(Paint.Align.CENTER);

        mPaintBarChartValue = new Paint();
        mPaintBarChartValue.setColor(mColorBarChartValue);
        mPaintBarChartValue.setAntiAlias(true);
        mPaintBarChartValue.setTextSize(pixelSizeFontBarValue);
        mPaintBarChartValue.setTextAlign(Paint.Align.RIGHT);
        mPaintBarChartValue.setStrokeWidth(2);

        mPaintBarChartValueOutside = new Paint();
        mPaintBarChartValueOutside.setColor(mColorBarChartValueOutside);
        mPaintBarChartValueOutside.setAntiAlias(true);
        mPaintBarChartValueOutside.setTextSize(pixelSizeFontBarValue);
        // Outside labels start just after the bar end (left-aligned), while inside labels,
        // right-aligned above, end just before it.
        mPaintBarChartValueOutside.setTextAlign(Paint.Align.LEFT);
        mPaintBarChartValueOutside.setStrokeWidth(2);

        // In the layout editor, or with DEBUG on, one of two sample sets is picked at random, so
        // the preview shows either three bars with a cap below the maximum or a single bar.
        if (isInEditMode() | DEBUG) {
            // Setup sample data
            int randomNumber = (int) (Math.random() * 2);
            BarData sampleData;

            if(randomNumber == 1){
                sampleData = new BarData();
                sampleData.maxValue = 100;
                sampleData.capValue = 60;
                sampleData.minValue = 0;

                sampleData.items = new BarItem[3];
                sampleData.items[0] = new BarItem();
                sampleData.items[0].barName = "2G";
                sampleData.items[0].value = 6.40;
                sampleData.items[0].unit = "%";

                sampleData.items[1] = new BarItem();
                sampleData.items[1].barName = "3G";
                sampleData.items[1].value = 35.34;
                sampleData.items[1].unit = "%";

                sampleData.items[2] = new BarItem();
                sampleData.items[2].barName = "4G";
                sampleData.items[2].value = 68.30;
                sampleData.items[2].unit = "%";

                sampleData.intermediates = new long[]{10,30};
            } else {
                sampleData = new BarData();
                sampleData.maxValue = 90;
                sampleData.capValue = 90;
                sampleData.minValue = 0;

                sampleData.items = new BarItem[1];
                sampleData.items[0] = new BarItem();
                sampleData.items[0].barName = "";
                sampleData.items[0].value = 11.4;
                sampleData.items[0].unit = "DAYS";
                sampleData.intermediates = new long[]{10,30};

            }

            setData(sampleData);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until setData has supplied data.
        if (mBarData == null) { return; }

        // The 9-patch bounds come from onSizeChanged.
        if (mShadow9Patch != null) {
            mShadow9Patch.draw(canvas);
        }

        float positionY = 0;

        float valuePx;
        int barHeightPx = 0;

        int numberOfBars = mBarData.items.length;

        if (numberOfBars == 1) {
            barHeightPx = mBarHeightSinglePx;
        } else {
            barHeightPx = mBarHeightMultiPx;
        }

        Paint paintBar;

        // Kept so every bar starts from the same font size; otherwise shrinking for one long name
        // would carry over to the next bars.
        float defaultPixelSizeFontBarText = mPaintBarTextValue.getTextSize();

        for (int i = 0; i < numberOfBars; i++) {
            float positionTextY = 0;

            BarItem item = mBarData.items[i];

            mPaintBarTextValue.setTextSize(defaultPixelSizeFontBarText);

            // Shrinks the name font in 0.1 px steps until the name fits in 90% of the name column;
            // an empty name measures 0 and skips the loop.
            while(mPaintBarTextValue.measureText(item.barName) > ((float)mWidthBarTextPx * 0.9f)){
                mPaintBarTextValue.setTextSize(mPaintBarTextValue.getTextSize() - 0.1f);
            }

            // Measured again at the shrunk size so the name stays centered on its bar.
            mPaintBarTextValue.getTextBounds("TEST", 0, 4, mBounds);

            int textHeight = mBounds.height();

            // Baseline = bar top + half bar height + half text height, which centers the glyphs
            // vertically; the int divisions round down.
            positionTextY = positionY + (barHeightPx / 2) + (textHeight / 2);

            // With the right-aligned paint, x is where the name ends, leaving 10% of the column as
            // a gap before the bar.
            canvas.drawText(item.barName, (mWidthBarTextPx * 0.9f), positionTextY, mPaintBarTextValue);

            positionTextY = positionY + (barHeightPx / 2) + (mHeightTextValuePx / 2);

            valuePx = 0;

            double currentValue;

            // The background track spans the full bar area, so the filled part reads against it.
            canvas.drawRect(mWidthBarTextPx, positionY, mWidthBarTextPx + mWidthBarMaximumPx, positionY + barHeightPx, mPaintBarBackground);

            if (!item.notEnoughData) {

                float animationvalue;

                // With animation disabled, the bar shows its final value and the springs are not
                // advanced.
                if (mAnimationDisabled) {
                    animationvalue = (float)item.value;
                }
                else {
                    // Reading the position steps the spring forward by the time since the last
                    // read, so each drawn frame moves the bar.
                    animationvalue = mSpringDynamics[i].getCurrentPosition();

                    // Only the bar at mBarListenerIndex is checked, and only while animating;
                    // comparisons are in value units, not pixels.
                    if ((mIntermediateListener != null) && (mIntermediateReported != null) && (i == mBarListenerIndex)){
                        // Some listener has been set, lets check for events
                        for (int il = 0; il < mBarData.intermediates.length; il++) {
                            if (!mIntermediateReported[il]) {
                                // Each intermediate fires once, when the animated value first
                                // reaches it; a bar that never reaches it never reports it.
                                if (animationvalue >= mBarData.intermediates[il]) {
                                    mIntermediateListener.onIntermediatePassed(il);
                                    mIntermediateReported[il] = true;
                                }
                            }
                        }
                        // Report end of bar
                        if (!mIntermediateReported[mIntermediateReported.length - 1]) {
                            // The last slot reports reaching capValue, with an index equal to the
                            // number of intermediates.
                            if (animationvalue >= mBarData.capValue) {
                                mIntermediateListener.onIntermediatePassed(mIntermediateReported.length - 1);
                                mIntermediateReported[mIntermediateReported.length - 1] = true;
                            }
                        }
                    }
                }

                currentValue = animationvalue;

                // At or above capValue the bar is clamped to the full area; with the numbers from
                // calcDimensions, 68.3 against cap 60 gives 600 px, while 35.34 gives 35.34 / 100
                // * 1000 = 353.4 px.
                if (currentValue >= mBarData.capValue) {
                    valuePx = mWidthBarMaximumPx;
                }
                else {
                    valuePx = animationvalue / mBarData.maxValue * mWidthBarTheoreticalMaximumPx;
                }

                paintBar = mPaintBar;

                // The color is set on the shared mPaintBar, so it stays at the last bar's color
                // after the loop.
                if (mIsMultiColored) {
                    paintBar.setColor(item.color);
                }

                canvas.drawRect(mWidthBarTextPx, positionY, mWidthBarTextPx + valuePx, positionY + barHeightPx, paintBar);

                // The label shows the animated value, so it counts up with the bar; the value is
                // formatted as a float.
                String text = String.format(mValueFormat, (float) (currentValue)) + " " + item.unit;
                float widthText = mPaintBarChartValue.measureText(text);
                // The label goes inside the bar, ending just before the bar end, only when it fits
                // with padding; otherwise it starts just past the bar end in the outside color.
                if (mWidthPaddingBarTextPx + widthText <= valuePx) {
                    float positionTextValueInsideX = (mWidthBarTextPx + valuePx - mWidthPaddingBarTextPx);

                    canvas.drawText(text, positionTextValueInsideX, positionTextY, mPaintBarChartValue);
                } else {
                    float positionTextValueOutSideX = (mWidthBarTextPx + valuePx + mWidthPaddingBarTextPx);

                    canvas.drawText(text, positionTextValueOutSideX, positionTextY, mPaintBarChartValueOutside);
                }
            } else {
                // Bars flagged notEnoughData get no fill, only a text just after the name column;
                // LessThanOne shows "< 1" with the unit instead of the configured text. valuePx
                // stays 0, so every marker on this bar uses the outside paint.
                String notEnoughDataText = mNotEnoughDataText;
                if (item.zeroValueEnum == ZeroValueEnum.LessThanOne) {
                    notEnoughDataText = "" + "< 1 " + item.unit;
                }

                canvas.drawText(notEnoughDataText, mWidthBarTextPx + mWidthPaddingBarTextPx, positionTextY, mPaintBarChartValueOutside);
            }

            if (mIntermediatesPx != null) {
                for (float px: mIntermediatesPx){
                    float linesPx = mWidthBarTextPx + px;

                    // Markers past the bar end use the outside color, and those over the fill use
                    // the inside value color, so they stay visible against the bar.
                    canvas.drawLine(linesPx, positionY, linesPx, positionY + barHeightPx, (px >= valuePx) ? mPaintBarChartValueOutside : mPaintBarChartValue);

                    // Below every bar but the last, the marker also spans the spacer, joining the
                    // markers of consecutive bars.
                    if ((i + 1) < numberOfBars) {
                        canvas.drawLine(linesPx, positionY + barHeightPx, linesPx, positionY + barHeightPx + mBarSpacerHeightPx, mPaintBarChartValueOutside);
                    }
                }
            }

            // Advances by the multi-bar height even for a single bar; with one bar no further row
            // is drawn.
            positionY += mBarHeightMultiPx + mBarSpacerHeightPx;
        }

        // draw legend

        canvas.drawText("" + String.format(FORMAT_THOUSANDS_SEPARATOR, mBarData.minValue), mWidthBarTextPx, mHeight - 5, mPaintLegendStart);

        // The cap label is right-aligned at the view's right edge, and the min label above is
        // left-aligned at the start of the bar area; both sit on a baseline 5 px above the bottom.
        // %,d needs integral values.
        canvas.drawText("" + String.format(FORMAT_THOUSANDS_SEPARATOR, mBarData.capValue), mWidth, mHeight - 5, mPaintLegendEnd);

        if (mIntermediatesPx != null) {
            for (int il = 0; il < mIntermediatesPx.length; il++) {

                // Intermediate labels are centered under their marker lines.
                canvas.drawText("" + String.format(FORMAT_THOUSANDS_SEPARATOR, mBarData.intermediates[il]), mWidthBarTextPx + mIntermediatesPx[il], mHeight - 5, mPaintLegendIntermediate);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The 9-patch covers the bar area from the name column to the right edge, above the legend
        // row; the bar area width follows the view width, so the scale is recomputed.
        mWidth = w;
        mHeight = h;

        Rect bounds = new Rect(mWidthBarTextPx, 0, w, h - mHeightLegendPx);
        if (mShadow9Patch != null) {
            mShadow9Patch.setBounds(bounds);
        }

        mWidthBarMaximumPx = w - mWidthBarTextPx;

        calcDimensions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec size whatever its mode, and height comes from the data: e.g. 3 bars at
        // 50 px with 30 px spacers and a 30 px legend give 30 + 150 + 60 = 240 px. With no data,
        // only the legend height is reserved.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = mHeightLegendPx;

        if (mBarData != null) {
            if (mBarData.items.length == 1) {
                measuredHeight += mBarHeightSinglePx;
            } else {
                measuredHeight += mBarData.items.length * mBarHeightMultiPx;
                measuredHeight += (mBarData.items.length - 1) * mBarSpacerHeightPx;
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * barIndex selects the bar in mBarData.items whose animation triggers the callbacks.
     */
    public void setIntermediateListener(IntermediateListener intermediateListener, int barIndex) {
        mIntermediateListener = intermediateListener;
        mBarListenerIndex = barIndex;
    }

    public void setOnAnimationFinishedListener(OnAnimationFinishedListener onAnimationFinishedListener) {
        mOnAnimationFinishedListener = onAnimationFinishedListener;
    }

    public boolean isAnimationDisabled() {
        return mAnimationDisabled;
    }

    /**
     * Read on every draw; when true, onDraw shows final values.
     */
    public void disableAnimation(boolean animationDisabled) {
        this.mAnimationDisabled = animationDisabled;
    }

    /**
     * The color setters only store a field; the paints read these fields in init, so a change
     * shows once init runs again, as setBarChartStyle does.
     */
    public void setColorBarLegend(int mColorBarLegend) {
        this.mColorBarLegend = mColorBarLegend;
    }

    public void setColorBarChart(int mColorBarChart) {
        this.mColorBarChart = mColorBarChart;
    }

    public void setColorBarChartValue(int mColorBarChartValue) {
        this.mColorBarChartValue = mColorBarChartValue;
    }

    public void setColorChartLegend(int mColorChartLegend) {
        this.mColorChartLegend = mColorChartLegend;
    }

    public void setColorBarChartValueOutside(int mColorBarChartValueOutside) {
        this.mColorBarChartValueOutside = mColorBarChartValueOutside;
    }

    public void setBackgroundColorBarChart(int mBackgroundColorBarChart) {
        this.mBackgroundColorBarChart = mBackgroundColorBarChart;
    }

    public void setNotEnoughDataText(String mNotEnoughDataBarText) {
        this.mNotEnoughDataText = mNotEnoughDataBarText;
    }

    /**
     * Its bounds are set in onSizeChanged.
     */
    public void setShadow9Patch(NinePatchDrawable mShadow9Patch) {
        this.mShadow9Patch = mShadow9Patch;
    }

    /**
     * Copies every color and the text from styleData and loads the 9-patch only when its id is
     * non-zero, logging instead of throwing on failure. It then rebuilds the paints through
     * init(null).
     */
    public void setBarChartStyle(StyleData styleData) {
        mColorBarLegend = styleData.colorBarLegend;
        mColorBarChart = styleData.colorBarChart;
        mColorBarChartValue = styleData.colorBarChartValue;
        mColorChartLegend = styleData.colorChartLegend;
        mColorBarChartValueOutside = styleData.colorBarChartValueOutside;
        mBackgroundColorBarChart = styleData.backgroundColorBarChart;
        mNotEnoughDataText = styleData.notEnoughDataBarText;
        if (styleData.shadow9PatchId != 0) {
            try {
                mShadow9Patch = (NinePatchDrawable) getContext().getResources().getDrawable(styleData.shadow9PatchId);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        init(null);
    }

    public void setMultiColored(boolean isMultiColored){
        mIsMultiColored = isMultiColored;
    }

    /**
     * Checks every spring: while any is unfinished, it reposts itself every
     * ANIMATION_REFRESH_MILLIS; otherwise it calls the finished listener and stops reposting. Each
     * run invalidates, so onDraw advances the springs.
     */
    private Runnable mRunnableAnimation = new Runnable() {
        @Override
        public void run() {
            boolean allFinished = true;

            for (int i = 0; i < mSpringDynamics.length; i++) {
                if (!mSpringDynamics[i].isAnimationFinished())
                {
                    allFinished = false;
                }
            }

            if (!allFinished) {
                postDelayed(this, ANIMATION_REFRESH_MILLIS);
            }
            else {
                if (mOnAnimationFinishedListener != null) {
                    mOnAnimationFinishedListener.onAnimationFinished();
                }
            }

            invalidate();
        }
    };
}
