/*
 * Draws a dial for a bit-per-second rate as an Android view. addSpeed feeds a SmoothingBuffer, and
 * each change of its average is animated by a ValueInterpolator over 100 ms, or over 1500 ms back
 * to zero after rewind. Either call starts a background loop that requests a redraw every 30 ms.
 * All drawing uses a 1000 by 1000 coordinate space scaled to the view width. The scale, labels and
 * hub back are cached in a bitmap rebuilt on each size change, and onDraw adds the rotated needle
 * and the top hub.
 */
package com.alvonia.insight.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alvonia.insight.gui.R;

public class SpeedGauge extends View {

	/**
	 * Debugging Tag
	 */
	private static final String TAG = SpeedGauge.class.getCanonicalName();

	/**
	 * The view will be drawn always on the same scale:
	 */
	private static final float SCALE_FACTOR = 1000;

	/**
	 * Thread responsible for triggering a invalidate for achieving a 30ms screen refresh
	 */
	private Thread mThreadRenderLoop;

	/**
	 * The value of the past frame render
	 */
	protected long mLastRenderValue;

	/**
	 * Drawing tools
	 */
	private Paint paintBackground;

	private Paint paintText;
	private Paint paintTextSmall;

	/**
	 * Pre-rendered dial face at the view's pixel size; it is null until the first onSizeChanged,
	 * and until then drawBackground only logs.
	 */
	private Bitmap bitmapBackground;

	private Paint paintScale;
	private Paint paintScaleThin;
	private Paint paintScaleMax;

	private Paint paintNeedleCircleTop;
	private Paint paintNeedle;
	private Paint paintNeedleCircleBack;

	/**
	 * Triangle from the centre (500, 500) to (500, 850), so with no rotation it points straight
	 * down at the 0 label.
	 */
	private Path pathNeedle;

	/**
	 * Width in pixels from onSizeChanged; divided by SCALE_FACTOR it maps the 1000-unit drawing
	 * space to the view, e.g. 500 px gives a scale of 0.5.
	 */
	private int mWidth;

	/**
	 * A value being smoothed by screen output
	 */
	private ValueInterpolator mSpeedValueInterpolator;

	/**
	 * Smoothing buffer
	 */
	private SmoothingBuffer mSmoothingBuffer;

	public SpeedGauge(Context context) {
		this(context, null);
	}

	public SpeedGauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpeedGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
		initDrawingTools(attrs, defStyle);
	}

	private void init() {
		mSmoothingBuffer = new SmoothingBuffer();
		mSpeedValueInterpolator = new ValueInterpolator();
	}

	/**
	 * Init the Paint, Path ...
	 */
	private void initDrawingTools(AttributeSet attrs, int defStyle) {

		// Both attribute colours default to red, and the TypedArray is recycled in finally even if
		// reading it fails.
		TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.SpeedGauge, 0, 0);
		int scaleColorMax;
		int needleColor;
		try {
			scaleColorMax = types.getInt(R.styleable.SpeedGauge_colorMax, Color.RED);
			needleColor = types.getInt(R.styleable.SpeedGauge_colorNeedle, Color.RED);
		} finally {
			types.recycle();
		}

		paintBackground = new Paint();

		paintScale = new Paint();
		paintScale.setStyle(Paint.Style.STROKE);
		paintScale.setColor(Color.LTGRAY);
		paintScale.setStrokeWidth(5f);
		paintScale.setAntiAlias(true);

		paintScaleThin = new Paint();
		paintScaleThin.setStyle(Paint.Style.STROKE);
		paintScaleThin.setColor(Color.LTGRAY);
		paintScaleThin.setStrokeWidth(2.5f);
		paintScaleThin.setAntiAlias(true);

		paintScaleMax = new Paint();
		paintScaleMax.setStyle(Paint.Style.STROKE);
		paintScaleMax.setColor(scaleColorMax);
		paintScaleMax.setStrokeWidth(2.5f);
		paintScaleMax.setAntiAlias(true);

		paintText = new Paint();
		paintText.setColor(0xff2d2d2d);
		paintText.setAntiAlias(true);
		paintText.setTextSize(60);

		paintTextSmall = new Paint();
		paintTextSmall.setColor(0xff2d2d2d);
		paintTextSmall.setAntiAlias(true);
		paintTextSmall.setTextSize(40);

		paintNeedle = new Paint();
		paintNeedle.setAntiAlias(true);
		paintNeedle.setColor(needleColor);
		// Shadow layers are left off when the view is rendered in a layout editor.
		if (!isInEditMode()) {
			paintNeedle.setShadowLayer(5f, 1f, 1f, Color.GRAY);
		}

		pathNeedle = new Path();
		pathNeedle.moveTo(520, 500);
		pathNeedle.lineTo(500, 850);
		pathNeedle.lineTo(480, 500);
		pathNeedle.close();

		paintNeedleCircleBack = new Paint();
		paintNeedleCircleBack.setColor(0xff222222);
		paintNeedleCircleBack.setAntiAlias(true);

		paintNeedleCircleTop = new Paint();
		paintNeedleCircleTop.setColor(Color.BLACK);
		paintNeedleCircleTop.setAntiAlias(true);
	}

	/**
	 * Degreed of needle position
	 */
	private float getSpeedAngle() {
		// Maps speed to 0–270 degrees in nine 30-degree segments whose boundaries match the dial
		// labels, linear within each segment; e.g. 256000 gives 30 + 192000 / 448000 * 30 ≈ 42.9
		// degrees. Values at or above 300000000 pin the needle at 270.
		long speed = Math.round(mSpeedValueInterpolator.getValue());
		float degree = 0;

		if (speed >= 300000000) {
			return 270;
		} else if (speed <= 64000) {
			// 0 - 30 degree
			degree = speed / 64000f * 30.0f;
		} else if (speed <= 512000) {
			// 30 - 60 degree
			degree = calcDegree(64000, 512000, speed, 30) + 30;
		} else if (speed <= 1000000) {
			// 60 - 90 degree
			degree = calcDegree(512000, 1000000, speed, 30) + 60;
		} else if (speed <= 2000000) {
			// 90 - 120 degree
			degree = calcDegree(1000000, 2000000, speed, 30) + 90;
		} else if (speed <= 5000000) {
			// 120 - 150 degree
			degree = calcDegree(2000000, 5000000, speed, 30) + 120;
		} else if (speed <= 10000000) {
			// 150 - 180 degree
			degree = calcDegree(5000000, 10000000, speed, 30) + 150;
		} else if (speed <= 25000000) {
			// 180 - 210 degree
			degree = calcDegree(10000000, 25000000, speed, 30) + 180;
		} else if (speed <= 50000000) {
			// 210 - 240 degree
			degree = calcDegree(25000000, 50000000, speed, 30) + 210;
		} else if (speed <= 300000000) {
			// 240 - 270 degree
			degree = calcDegree(50000000, 300000000, speed, 30) + 240;
		}
		return degree;
	}

	/**
	 * Formula segment
	 * 
	 * @param totalDegrees
	 *            Maximum degrees for current segment
	 */
	private float calcDegree(float previousMax, float currentMax, float value, float totalDegrees) {
		// Position of the value within its segment scaled to totalDegrees: 0 at previousMax,
		// totalDegrees at currentMax.
		float linearNormalize = value - previousMax;
		float linearNormalizeMax = currentMax - previousMax;
		return linearNormalize / linearNormalizeMax * totalDegrees;
	}

	/**
	 * Set the typefaces
	 */
	public void setTypeface(Typeface tf) {
		paintText.setTypeface(tf);
		paintTextSmall.setTypeface(tf);
	}

	/**
	 * Add the value - used for smoothing
	 */
	public void addSpeed(int value) {

		// The animation runs between the buffer averages before and after the new sample, so the
		// needle follows the smoothed value rather than the raw one.
		long valInit = mSmoothingBuffer.getAverage();
		mSmoothingBuffer.addValue(value);
		long valEnd = mSmoothingBuffer.getAverage();
		
		// short animation for smooth dial changes
		mSpeedValueInterpolator.setup(valInit, valEnd, 100);

		renderLooper();
	}

	/**
	 * Rewinds the dial back to 0
	 */
	public void rewind() {

		long valInit = mSmoothingBuffer.getAverage();
		// Clearing the buffer means the next addSpeed averages from all-zero slots again.
		mSmoothingBuffer.resetBuffer();
		long valEnd = 0;
		
		mSpeedValueInterpolator.setup(valInit, valEnd, 1500);

		renderLooper();
	}

	/**
	 * Creates a 30 ms render loop safely
	 */
	private void renderLooper() {
		// At most one loop thread runs. It keeps posting redraws every 30 ms while the value is
		// non-zero, even when the value no longer changes, until the view is detached.
		if (mThreadRenderLoop == null || !mThreadRenderLoop.isAlive()) {

			mThreadRenderLoop = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							long currentRender = mSpeedValueInterpolator.getValue();
							// Stops only after two zero readings in a row, so the frame showing
							// the needle at zero is still requested before the thread ends.
							if (currentRender == 0 && mLastRenderValue == 0) {
								break;
							} else {
								mLastRenderValue = currentRender;
								postInvalidate();
								Thread.sleep(30);
							}
						} catch (InterruptedException e) {
							// Interrupted when the view is detached
							break;
						}
					}
					mThreadRenderLoop = null;
				}
			});

			mThreadRenderLoop.start();
		}
	}

	/**
	 * Stops the render loop; the next addSpeed or rewind starts a new one
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Copied to a local because the loop thread may set the field to null at any moment.
		Thread threadRenderLoop = mThreadRenderLoop;
		if (threadRenderLoop != null) threadRenderLoop.interrupt();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background bitmap is drawn before scaling because it is already at pixel size;
		// everything after this uses 1000-unit coordinates.
		drawBackground(canvas);

		canvas.scale(mWidth / SCALE_FACTOR, mWidth / SCALE_FACTOR);

		float degreed = getSpeedAngle();
		if (degreed > 0) {
			canvas.save();
			// Rotates clockwise about the dial centre, so 90 degrees points the needle left at 1M
			// and 180 points it up at 10M.
			canvas.rotate(degreed, 500, 500);
			canvas.drawPath(pathNeedle, paintNeedle);
			canvas.restore();
		} else {
			canvas.drawPath(pathNeedle, paintNeedle);
		}

		// in the Top
		canvas.drawCircle(500, 500, 40, paintNeedleCircleTop);
	}

	/**
	 * Draws the cached background bitmap
	 */
	private void drawBackground(Canvas canvas) {
		if (null == bitmapBackground) {
			Log.w(TAG, "Background not created");
		} else {
			canvas.drawBitmap(bitmapBackground, 0, 0, paintBackground);
		}
	}

	private void drawScale(Canvas canvas) {
		canvas.save();

		// Ticks are drawn at the top of the dial on a canvas pre-rotated 180 degrees, so the tick
		// for degree d lands d degrees clockwise from the bottom, matching the needle angle.
		canvas.rotate(180, 500, 500);

		// Steps of 1.5 are exact in float, so the modulo tests below hit 15, 30 and multiples of 3
		// exactly; 181 positions cover 0 to 270.
		for (float degree = 0; degree <= 270; degree += 1.5) {
			// draw scale lines
			if ((degree % 30) == 0) {
				canvas.drawLine(500, 35, 500, 85, paintScale);
			}
			if ((degree % 30) == 15) {
				canvas.drawLine(500, 80, 500, 85, paintScale);
			}
			// The inner ring gets a thin tick every 3 degrees, drawn thicker at each multiple of
			// 30.
			if ((degree % 3) == 0) {
				canvas.drawLine(500, 115, 500, 140, paintScaleThin);
			}
			if ((degree % 30) == 0) {
				canvas.drawLine(500, 115, 500, 140, paintScale);
			}
			// Past 240 degrees, in the top segment, the in-between 1.5-degree positions are also
			// ticked in the max colour.
			if ((degree > 240) && (degree % 3) != 0) {
				canvas.drawLine(500, 115, 500, 140, paintScaleMax);
			}
			canvas.rotate(1.5f, 500, 500);
		}
		canvas.restore();

		// Add number labels
		canvas.drawText("0", 500 - paintText.measureText("0") / 2, 840, paintText);

		// Labels sit at fixed 1000-unit positions beside the major ticks, one per segment
		// boundary, from 64k at 30 degrees to 300M at 270.
		canvas.drawText("64k", 300, 780, paintText);
		canvas.drawText("512k", 200, 680, paintText);
		canvas.drawText("1M", 160, 515, paintText);
		canvas.drawText("2M", 200, 360, paintText);
		canvas.drawText("5M", 300, 260, paintText);
		canvas.drawText("10M", 500 - paintText.measureText("10M") / 2, 210, paintText);
		canvas.drawText("25M", 590, 260, paintText);
		canvas.drawText("50M", 680, 360, paintText);
		canvas.drawText("300M", 690, 515, paintText);

		canvas.drawText("bit/s", 500 - paintTextSmall.measureText("bit/s") / 2, 400, paintTextSmall);

		// circle behind the needle
		canvas.drawCircle(500, 500, 50, paintNeedleCircleBack);
	}

	/**
	 * Regenerates the background when the size is being changed
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		mWidth = w;

		// The bitmap is rebuilt at the new size because its ticks are baked in at the old scale.
		regenerateBackground();
	}

	/**
	 * Redraws background to a bitmap
	 */
	private void regenerateBackground() {

		// free the old bitmap
		if (null != bitmapBackground) {
			bitmapBackground.recycle();
		}

		bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(bitmapBackground);

		float scaleFactorLocal = mWidth / SCALE_FACTOR;
		backgroundCanvas.scale(scaleFactorLocal, scaleFactorLocal);

		drawScale(backgroundCanvas);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measureWidth;
		int measureHeight;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		measureWidth = chooseDimension(widthMode, widthSize);
		measureHeight = chooseDimension(heightMode, heightSize);

		// The smaller side wins so the view is square, e.g. 800 by 600 available gives 600 by 600.
		int measure = Math.min(measureWidth, measureHeight);

		setMeasuredDimension(measure, measure);
	}

	private int chooseDimension(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else {
			// Unconstrained (UNSPECIFIED) dimensions fall back to 300 px.
			return 300;
		}
	}
}
