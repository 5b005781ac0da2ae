/*
 * Draws an animated speed-test dial: an outer ring that shows overall progress, three bubbles for
 * ping, download and upload with their own progress rings and numbers, two speed arcs on a
 * logarithmic-style scale, and a connection-type icon in the centre. Callers set the test phase
 * with setPhase, feed speed samples with addSpeed, store final numbers with setValues and start
 * the overall ring with startOverallProgressAnimation. onDraw reads the interpolators each frame
 * and changes the mode itself for Intro→Idle and Finished→Outro. While mIsRunning is true, onDraw
 * keeps scheduling its next redraw, which gives the frame loop. The static scale is drawn once per
 * size into mBitmapBackground by onSizeChanged, and all drawing uses a virtual space 1000 units
 * wide that is scaled to the view width.
 */
package com.alvonia.insight.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.alvonia.insight.gui.R;

/**
 * A custom gauge view designed for a speed test bubble.
 */
public class BubbleSpeedGauge extends View {

	/**
	 * Selects the icon that onDraw draws around the centre point (500, 500); Unknown has no case
	 * of its own and falls to the default branch, which draws a question mark.
	 */
	public enum ConnectionType {
		Unknown, Bluetooth, Mobile, Wifi, Ethernet, None
	}
	/**
	 * The current connection type (affects icon in center)
	 */
	private ConnectionType mCurrentConnectionType = ConnectionType.Mobile;

	/**
	 * Text shown below the icon (if any)
	 */
	private String mCurrentConnectionTypeText = "";

	/**
	 * The current mode of the gauge
	 */
	private Mode mCurrentMode = Mode.Intro;

	/**
	 * Read by onDraw and setPhase; onDraw itself moves Intro to Idle when the bubbles have fully
	 * grown and Finished to Outro when the overall ring reaches its end value, while every other
	 * change comes from setPhase.
	 */
	public enum Mode {
		Intro, Idle, Connecting, Ping, Download, ConnectingUpload, Upload, Abort, Finished, Outro
	}

	private Paint mPaintBackground;
	/**
	 * Holds the pre-rendered scale, rebuilt on every size change; it stays null until the first
	 * onSizeChanged, and onDraw skips it while null.
	 */
	private Bitmap mBitmapBackground;

	/**
	 * View width in pixels from onSizeChanged; divided by SCALE_FACTOR it gives the canvas scale.
	 */
	private int mWidth;

	/**
	 * Width of the virtual coordinate space; for example a 720 px wide view scales by 0.72, so the
	 * centre (500, 500) lands at pixel (360, 360); with the 1.12 aspect ratio from onMeasure the
	 * usable height is 1120 units.
	 */
	private static final float SCALE_FACTOR = 1000.0f;

	private Paint mPaintRingBackground;
	private Paint mPaintRingBackgroundStroke;
	private Paint mPaintGaugeBackgroundDownload;
	private Paint mPaintGaugeForegroundDownload;

	private Paint mPaintGaugeBackgroundUpload;
	private Paint mPaintGaugeForegroundUpload;

	/**
	 * The overall ring is inset 30 units from each edge; each bubble rectangle is a 360-unit
	 * square centred on its bubble (download 210,920, ping 510,830, upload 790,920), so its arc
	 * runs along the 180-radius bubble outline.
	 */
	private RectF mRectProgressOverall;
	private RectF mRectProgressDownload;
	private RectF mRectProgressPing;
	private RectF mRectProgressUpload;

	private Paint mPaintRingProgress;
	
	private Paint mPaintLabelText;
	private Paint mPaintValuesActive;
	private Paint mPaintValuesInActive;
	private Paint mPaintConnectionTypeBonus;
	
	/**
	 * Ring sweeps in degrees: bubble rings go from 0 to 360, the overall ring from 0 to 270, and
	 * each is read once per frame in onDraw.
	 */
	private ProgressInterpolator mProgressInterpolatorOverall;
	private ProgressInterpolator mProgressInterpolatorDownload;
	private ProgressInterpolator mProgressInterpolatorUpload;
	private ProgressInterpolator mProgressInterpolatorPing;

	private Path mPathNoConnection;
	private Paint mPaintNoConnection;

	private Path mPathBluetooth;
	private Paint mPaintBluetooth;

	private Path mPathWifi;
	private Paint mPaintWifiFill;
	private Paint mPaintWifiStroke;

	private Path mPathMobile;
	private Paint mPaintMobile;

	private Path mPathEthernet;
	private Paint mPaintEthernet;

	private Paint mPaintUnknown;

	/**
	 * Runs from 0.0 to 1.0 and sets what fraction of the full 180 radius the bubbles have while in
	 * Intro.
	 */
	private ProgressInterpolator mProgressInterpolatorIntro;

	/**
	 * Assigned only in drawScale and reused by onDraw for the live speed arcs, so the foreground
	 * and background arcs share a geometry.
	 */
	private RectF mRectDownload;
	
	private RectF mRectUpload;	

	/**
	 * Ping, upload and download numbers stored by setValues; download and upload show only outside
	 * their live phases.
	 */
	private int mPingValue;

	private Paint mPaintScaleText;
	private Paint mPaintScaleTextSmall;

	private int mUploadValue;

	private int mDownloadValue;

	/**
	 * Time of the last onDraw from SystemClock.elapsedRealtime; 0 means no frame has been drawn
	 * yet.
	 */
	private long mLastFrameUpdate;

	private Paint mPaintScaleThick;
	private Paint mPaintScaleThin;
	private Paint mPaintScaleThinMax;

	private Paint mPaintDebugBackground;

	private Paint mPaintDebugFps;

	/**
	 * While true, each onDraw schedules the next one. It is cleared when Intro completes, or in
	 * Abort or Outro once the overall ring is back at 0.
	 */
	private boolean mIsRunning;

	/**
	 * Animate between smoothed speed averages in the units passed to addSpeed; getSpeedAngle
	 * converts them to sweep angles.
	 */
	private ProgressInterpolator mValueInterpolatorDownload;
	private ProgressInterpolator mValueInterpolatorUpload;

	/**
	 * Averages the samples from addSpeed and is emptied on every setPhase, so averages never mix
	 * phases.
	 */
	private SmoothingBuffer mSmoothingBuffer;
	
	private boolean mShowDebug = false;
	private Paint mKRDotsPaint;
	/**
	 * Per-frame radii for the three connecting dots, filled in init; the middle cycle is 30 frames
	 * long and the side cycle 60.
	 */
	private float[] mKRDotsRadiusMiddle;
	private float[] mKRDotsRadiusSides;
	/**
	 * Start indices differ (0, 15, 30) so the three dots pulse out of step; each advances one
	 * entry per drawn frame and wraps to 0.
	 */
	private int mKRDotIndexLeft = 0;
	private int mKRDotIndexMiddle = 15;
	private int mKRDotIndexRight = 30;
	/**
	 * Scratch radius reused for each dot within a frame.
	 */
	private float radius;

	public BubbleSpeedGauge(Context context) {
		super(context, null);
		init(null);
	}

	public BubbleSpeedGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public BubbleSpeedGauge(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(attrs);
	}

	/**
	 * Stores the icon and caption, then fits the caption to 300 virtual units of width. The text
	 * size restarts at 50 on every call and drops by 0.5 until the text fits, so a shorter caption
	 * set later gets its full size back. A null caption leaves the paint unchanged, and onDraw
	 * then draws no caption.
	 */
	public void setConnectionType(ConnectionType ct, String bonus) {
		mCurrentConnectionType = ct;
		mCurrentConnectionTypeText = bonus;

		if (bonus != null) {
			// For example, a caption 360 units wide at size 50 shrinks in roughly proportional
			// steps until it is at most 300 units, at a size of about 41.5.
			float maxWidth = 300.0f;

			mPaintConnectionTypeBonus.setTextSize(50.0f);
			float tWidth = mPaintConnectionTypeBonus.measureText(bonus);
			while (tWidth > maxWidth) {
				mPaintConnectionTypeBonus.setTextSize(mPaintConnectionTypeBonus
						.getTextSize() - 0.5f);
				tWidth = mPaintConnectionTypeBonus.measureText(bonus);
			}
		}

	}

	/**
	 * The scale paints are used only by drawScale, which runs from onSizeChanged, so a typeface
	 * set here appears only after the next size change rebuilds the background bitmap.
	 */
	public void setTypefaceScale(Typeface typeface) {
		mPaintScaleText.setTypeface(typeface);
		mPaintScaleTextSmall.setTypeface(typeface);
	}

	public void setTypefaceLabels(Typeface typeface) {
		mPaintLabelText.setTypeface(typeface);
		mPaintValuesActive.setTypeface(typeface);
		mPaintValuesInActive.setTypeface(typeface);
		mPaintConnectionTypeBonus.setTypeface(typeface);
	}

	/**
	 * Called from each constructor. It sets defaults, overrides them with XML attributes when
	 * given, then builds every paint, icon path and dot-radius table before starting the frame
	 * loop.
	 */
	private void init(AttributeSet attrs) {

		mSmoothingBuffer = new SmoothingBuffer();

		mValueInterpolatorDownload = new ProgressInterpolator();
		mValueInterpolatorUpload = new ProgressInterpolator();

		mProgressInterpolatorOverall = new ProgressInterpolator();
		mProgressInterpolatorDownload = new ProgressInterpolator();
		mProgressInterpolatorPing = new ProgressInterpolator();
		mProgressInterpolatorUpload = new ProgressInterpolator();

		int colorScaleThick = Color.BLUE;
		int colorScaleThin = Color.BLUE;
		int colorScaleMax = Color.RED;
		int colorScaleText = Color.BLUE;

		int colorRingBackground = Color.WHITE;
		int colorRingBackgroundStroke = Color.BLUE;

		int colorGaugeBackgroundDownload = Color.LTGRAY;
		int colorGaugeBackgroundUpload = Color.LTGRAY;

		int colorGaugeForegroundDownload = Color.BLUE;
		int colorGaugeForegroundUpload = Color.BLUE;

		int colorLabelText = Color.BLUE;

		int colorProgress = Color.YELLOW;

		int colorValuesActive = Color.BLACK;
		int colorValuesInActive = Color.LTGRAY;

		int colorConnectionTypeIndicator = Color.BLUE;
		int colorConnectionTypeText = Color.BLUE;

		int colorConnectingDots = Color.BLUE;
		
		// Each colour keeps its default when the attribute is absent, because the default is
		// passed as the fallback to getInt.
		if (attrs != null) {

			// See if we received some attributes
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.BubbleSpeedGauge, 0, 0);

			try {
				
				colorScaleThick = a.getInt(
						R.styleable.BubbleSpeedGauge_colorScaleThick,
						colorScaleThick);

				colorScaleThin = a.getInt(
						R.styleable.BubbleSpeedGauge_colorScaleThin,
						colorScaleThin);

				colorScaleMax = a.getInt(
						R.styleable.BubbleSpeedGauge_colorScaleMax,
						colorScaleMax);

				colorScaleText = a.getInt(
						R.styleable.BubbleSpeedGauge_colorScaleText,
						colorScaleText);

				colorRingBackground = a.getInt(
						R.styleable.BubbleSpeedGauge_colorRingBackground,
						colorRingBackground);

				colorRingBackgroundStroke = a
						.getInt(R.styleable.BubbleSpeedGauge_colorRingBackgroundStroke,
								colorRingBackgroundStroke);

				colorGaugeBackgroundDownload = a
						.getInt(R.styleable.BubbleSpeedGauge_colorGaugeBackgroundDownload,
								colorGaugeBackgroundDownload);

				colorGaugeBackgroundUpload = a
						.getInt(R.styleable.BubbleSpeedGauge_colorGaugeBackgroundUpload,
								colorGaugeBackgroundUpload);

				colorGaugeForegroundDownload = a
						.getInt(R.styleable.BubbleSpeedGauge_colorGaugeForegroundDownload,
								colorGaugeForegroundDownload);

				colorGaugeForegroundUpload = a
						.getInt(R.styleable.BubbleSpeedGauge_colorGaugeForegroundUpload,
								colorGaugeForegroundUpload);

				colorLabelText = a.getInt(
						R.styleable.BubbleSpeedGauge_colorLabelText,
						colorLabelText);

				colorProgress = a.getInt(
						R.styleable.BubbleSpeedGauge_colorProgress,
						colorProgress);

				colorValuesActive = a.getInt(
						R.styleable.BubbleSpeedGauge_colorValuesActive,
						colorValuesActive);

				colorValuesInActive = a.getInt(
						R.styleable.BubbleSpeedGauge_colorValuesInActive,
						colorValuesInActive);

				colorConnectionTypeIndicator = a
						.getInt(R.styleable.BubbleSpeedGauge_colorConnectionTypeIndicator,
								colorConnectionTypeIndicator);

				colorConnectionTypeText = a.getInt(
						R.styleable.BubbleSpeedGauge_colorConnectionTypeText,
						colorConnectionTypeText);

				colorConnectingDots = a.getInt(
						R.styleable.BubbleSpeedGauge_colorConnectingDots,
						colorConnectingDots);

				mShowDebug = a.getBoolean(
						R.styleable.BubbleSpeedGauge_debugEnabled,
						mShowDebug);

			} finally {
				// Releases the TypedArray in finally so it is returned even if reading an
				// attribute throws.
				a.recycle();
			}
		}

		// The debug paints exist only when debugEnabled is set, and onDraw uses them only under
		// the same flag.
		if (mShowDebug) {
			mPaintDebugBackground = new Paint();
			mPaintDebugBackground.setStyle(Paint.Style.FILL);
			mPaintDebugBackground.setColor(Color.RED);

			mPaintDebugFps = new Paint();
			mPaintDebugFps.setAntiAlias(true);
			mPaintDebugFps.setTextSize(20);
			mPaintDebugFps.setColor(Color.BLACK);
		}

		mPaintBackground = new Paint();

		mPaintScaleThick = new Paint();
		mPaintScaleThick.setStyle(Paint.Style.STROKE);
		mPaintScaleThick.setColor(colorScaleThick);
		mPaintScaleThick.setAntiAlias(true);
		mPaintScaleThick.setStrokeWidth(6.0f);

		mPaintScaleThin = new Paint();
		mPaintScaleThin.setStyle(Paint.Style.STROKE);
		mPaintScaleThin.setColor(colorScaleThin);
		mPaintScaleThin.setAntiAlias(true);
		mPaintScaleThin.setStrokeWidth(3.0f);

		mPaintScaleThinMax = new Paint();
		mPaintScaleThinMax.setStyle(Paint.Style.STROKE);
		mPaintScaleThinMax.setColor(colorScaleMax);
		mPaintScaleThinMax.setStrokeWidth(3.0f);
		mPaintScaleThinMax.setAntiAlias(true);

		mPaintScaleText = new Paint();
		mPaintScaleText.setTextSize(40.0f);
		mPaintScaleText.setAntiAlias(true);
		mPaintScaleText.setColor(colorScaleText);
		mPaintScaleText.setTextAlign(Paint.Align.CENTER);

		mPaintScaleTextSmall = new Paint();
		mPaintScaleTextSmall.setTextSize(30.0f);
		mPaintScaleTextSmall.setAntiAlias(true);
		mPaintScaleTextSmall.setColor(colorScaleText);
		mPaintScaleTextSmall.setTextAlign(Paint.Align.CENTER);

		mPaintRingBackground = new Paint();
		mPaintRingBackground.setStyle(Paint.Style.FILL);
		mPaintRingBackground.setColor(colorRingBackground);
		mPaintRingBackground.setAntiAlias(true);

		mPaintRingBackgroundStroke = new Paint();
		mPaintRingBackgroundStroke.setStyle(Paint.Style.STROKE);
		mPaintRingBackgroundStroke.setStrokeWidth(7.0f);
		mPaintRingBackgroundStroke.setColor(colorRingBackgroundStroke);
		mPaintRingBackgroundStroke.setAntiAlias(true);

		mPaintGaugeBackgroundDownload = new Paint();
		mPaintGaugeBackgroundDownload.setStyle(Paint.Style.STROKE);
		mPaintGaugeBackgroundDownload.setStrokeWidth(70.0f);
		mPaintGaugeBackgroundDownload.setColor(colorGaugeBackgroundDownload);
		mPaintGaugeBackgroundDownload.setAntiAlias(true);

		mPaintGaugeForegroundDownload = new Paint();
		mPaintGaugeForegroundDownload.setStyle(Paint.Style.STROKE);
		mPaintGaugeForegroundDownload.setStrokeWidth(70.0f);
		mPaintGaugeForegroundDownload.setColor(colorGaugeForegroundDownload);
		mPaintGaugeForegroundDownload.setAntiAlias(true);

		mPaintGaugeBackgroundUpload = new Paint();
		mPaintGaugeBackgroundUpload.setStyle(Paint.Style.STROKE);
		mPaintGaugeBackgroundUpload.setStrokeWidth(50.0f);
		mPaintGaugeBackgroundUpload.setColor(colorGaugeBackgroundUpload);
		mPaintGaugeBackgroundUpload.setAntiAlias(true);

		mPaintGaugeForegroundUpload = new Paint();
		mPaintGaugeForegroundUpload.setStyle(Paint.Style.STROKE);
		mPaintGaugeForegroundUpload.setStrokeWidth(50.0f);
		mPaintGaugeForegroundUpload.setColor(colorGaugeForegroundUpload);
		mPaintGaugeForegroundUpload.setAntiAlias(true);

		mPaintLabelText = new Paint();
		mPaintLabelText.setTextSize(40.0f);
		mPaintLabelText.setAntiAlias(true);
		mPaintLabelText.setColor(colorLabelText);
		mPaintLabelText.setTextAlign(Paint.Align.CENTER);

		mPaintRingProgress = new Paint();
		mPaintRingProgress.setAntiAlias(true);
		mPaintRingProgress.setStrokeWidth(10.0f);
		mPaintRingProgress.setColor(colorProgress);
		mPaintRingProgress.setStyle(Paint.Style.STROKE);

		mPaintValuesActive = new Paint();
		mPaintValuesActive.setTextSize(80.0f);
		mPaintValuesActive.setAntiAlias(true);
		mPaintValuesActive.setColor(colorValuesActive);
		mPaintValuesActive.setTextAlign(Paint.Align.CENTER);

		mPaintValuesInActive = new Paint();
		mPaintValuesInActive.setTextSize(80.0f);
		mPaintValuesInActive.setAntiAlias(true);
		mPaintValuesInActive.setColor(colorValuesInActive);
		mPaintValuesInActive.setTextAlign(Paint.Align.CENTER);

		mRectProgressOverall = new RectF(30.0f, 30.0f, SCALE_FACTOR - 30.0f,
				SCALE_FACTOR - 30.0f);

		mRectProgressDownload = new RectF(30.0f, 740.0f, 390.0f, 1100.0f);
		mRectProgressPing = new RectF(330.0f, 650.0f, 690.0f, 1010.0f);
		mRectProgressUpload = new RectF(610.0f, 740.0f, 970.0f, 1100.0f);

		// NO CONNECTION

		mPathNoConnection = new Path();

		// All icons are drawn in virtual coordinates around (500, 500); this one is two crossing
		// diagonals of a 120-unit square.
		mPathNoConnection.moveTo(440.0f, 440.0f);
		mPathNoConnection.lineTo(560.0f, 560.0f);

		mPathNoConnection.moveTo(440.0f, 560.0f);
		mPathNoConnection.lineTo(560.0f, 440.0f);

		mPaintNoConnection = new Paint();
		mPaintNoConnection.setColor(colorConnectionTypeIndicator);
		mPaintNoConnection.setStyle(Paint.Style.STROKE);
		mPaintNoConnection.setStrokeWidth(25.0f);
		mPaintNoConnection.setAntiAlias(true);

		// BLUETOOTH

		mPathBluetooth = new Path();
		mPathBluetooth.moveTo(465.0f, 465.0f);
		mPathBluetooth.lineTo(535.0f, 535.0f);
		mPathBluetooth.lineTo(500.0f, 570.0f);
		mPathBluetooth.lineTo(500.0f, 430.0f);

		mPathBluetooth.lineTo(535.0f, 465.0f);
		mPathBluetooth.lineTo(465.0f, 535.0f);

		mPaintBluetooth = new Paint();
		mPaintBluetooth.setColor(colorConnectionTypeIndicator);
		mPaintBluetooth.setStyle(Paint.Style.STROKE);
		mPaintBluetooth.setStrokeWidth(15.0f);
		mPaintBluetooth.setAntiAlias(true);

		// WIFI

		mPathWifi = new Path();
		RectF wLevel1 = new RectF(470.0f, 470.0f, 530.0f, 530.0f);
		// Start -30 and sweep -120 trace each arc counter-clockwise from -30° to -150°, the upper
		// part of the circle; the three radii are 30, 60 and 90 around the dot that onDraw draws
		// at the centre.
		mPathWifi.addArc(wLevel1, -30.0f, -120.0f);

		RectF wLevel2 = new RectF(440.0f, 440.0f, 560.0f, 560.0f);
		mPathWifi.addArc(wLevel2, -30.0f, -120.0f);

		RectF wLevel3 = new RectF(410.0f, 410.0f, 590.0f, 590.0f);
		mPathWifi.addArc(wLevel3, -30.0f, -120.0f);

		mPaintWifiFill = new Paint();
		mPaintWifiFill.setColor(colorConnectionTypeIndicator);
		mPaintWifiFill.setStyle(Paint.Style.FILL);
		mPaintWifiFill.setAntiAlias(true);

		mPaintWifiStroke = new Paint();
		mPaintWifiStroke.setColor(colorConnectionTypeIndicator);
		mPaintWifiStroke.setStyle(Paint.Style.STROKE);
		mPaintWifiStroke.setStrokeWidth(15.0f);
		mPaintWifiStroke.setAntiAlias(true);

		// MOBILE

		mPathMobile = new Path();
		mPathMobile.moveTo(500.0f, 520.0f);
		mPathMobile.lineTo(500.0f, 470.0f);

		// A small circle on top of a vertical stem, with two 270° arcs of radius 35 and 60 centred
		// on (500, 460) around it.
		mPathMobile.addCircle(500.0f, 460.0f, 10.0f, Path.Direction.CW);

		RectF mobile1 = new RectF(465.0f, 425.0f, 535.0f, 495.0f);
		mPathMobile.addArc(mobile1, 45.0f, -270.0f);

		RectF mobile2 = new RectF(440.0f, 400.0f, 560.0f, 520.0f);
		mPathMobile.addArc(mobile2, 45.0f, -270.0f);

		mPaintMobile = new Paint();
		mPaintMobile.setColor(colorConnectionTypeIndicator);
		mPaintMobile.setStyle(Paint.Style.STROKE);
		mPaintMobile.setStrokeWidth(12.0f);
		mPaintMobile.setAntiAlias(true);

		// ETHERNET

		mPathEthernet = new Path();
		mPathEthernet.moveTo(400.0f, 500.0f);
		mPathEthernet.lineTo(450.0f, 500.0f);
		mPathEthernet.lineTo(450.0f, 530.0f);
		mPathEthernet.lineTo(480.0f, 530.0f);
		mPathEthernet.lineTo(480.0f, 584.0f);
		mPathEthernet.lineTo(417.0f, 584.0f);
		mPathEthernet.lineTo(417.0f, 530.0f);
		mPathEthernet.lineTo(450.0f, 530.0f);

		mPathEthernet.moveTo(450.0f, 500.0f);
		mPathEthernet.lineTo(508.0f, 500.0f);
		mPathEthernet.lineTo(508.0f, 473.0f);
		mPathEthernet.lineTo(478.0f, 473.0f);
		mPathEthernet.lineTo(478.0f, 419.0f);
		mPathEthernet.lineTo(541.0f, 419.0f);
		mPathEthernet.lineTo(541.0f, 473.0f);
		mPathEthernet.lineTo(508.0f, 473.0f);

		mPathEthernet.moveTo(508.0f, 500.0f);
		mPathEthernet.lineTo(566.0f, 500.0f);
		mPathEthernet.lineTo(566.0f, 530.0f);
		mPathEthernet.lineTo(596.0f, 530.0f);
		mPathEthernet.lineTo(596.0f, 584.0f);
		mPathEthernet.lineTo(533.0f, 584.0f);
		mPathEthernet.lineTo(533.0f, 530.0f);
		mPathEthernet.lineTo(566.0f, 530.0f);

		mPathEthernet.moveTo(566.0f, 500.0f);
		mPathEthernet.lineTo(600.0f, 500.0f);

		mPaintEthernet = new Paint();
		mPaintEthernet.setColor(colorConnectionTypeIndicator);
		mPaintEthernet.setStyle(Paint.Style.STROKE);
		mPaintEthernet.setStrokeWidth(13.0f);
		mPaintEthernet.setAntiAlias(false);

		mPaintUnknown = new Paint();
		mPaintUnknown.setColor(colorConnectionTypeIndicator);
		mPaintUnknown.setTextAlign(Paint.Align.CENTER);
		mPaintUnknown.setTextSize(210.0f);
		mPaintUnknown.setAntiAlias(true);

		mPaintConnectionTypeBonus = new Paint();
		mPaintConnectionTypeBonus.setColor(colorConnectionTypeText);
		mPaintConnectionTypeBonus.setTextAlign(Paint.Align.CENTER);
		mPaintConnectionTypeBonus.setTextSize(50.0f);
		mPaintConnectionTypeBonus.setAntiAlias(true);

		mProgressInterpolatorIntro = new ProgressInterpolator();
		// Intro growth runs from 0 to 1 with a duration of 500.
		mProgressInterpolatorIntro.setup(0.0, 1.0, 500);

		mKRDotsRadiusMiddle = new float[30];
		float mwidth = 20.0f;
		// The first 15 entries shrink from 20 by 0.8 each (20, 19.2 … 8.8); by i = 15 the width is
		// about 8, so the second half grows back (8, 8.8 … 19.2) and the cycle is seamless.
		for (int i = 0; i<30; i++) {
			if (i < 15) {
				mKRDotsRadiusMiddle[i] = mwidth;
				mwidth-=0.8f;
			}
			if (i >= 15) {
				mKRDotsRadiusMiddle[i] = mwidth;
				mwidth+=0.8f;
			}
		}
		
		mKRDotsRadiusSides = new float[60];
		float swidth = 20.0f;
		// Same shrink over the first 15 entries, then 30 entries held at about 8, then 15 growing
		// back to 19.2, so a side dot stays small for half of its 60-frame cycle.
		for (int i = 0; i<60; i++) {
			if (i < 15) {
				mKRDotsRadiusSides[i] = swidth;
				swidth-=0.8f;
			}
			if (i >= 15 && i < 45) {
				mKRDotsRadiusSides[i] = swidth;				
			}
			if (i >= 45) {
				mKRDotsRadiusSides[i] = swidth;
				swidth+=0.8f;
			}
		}
		
		mKRDotsPaint = new Paint();
		mKRDotsPaint.setColor(colorConnectingDots);
		mKRDotsPaint.setStyle(Paint.Style.FILL);
		mKRDotsPaint.setAntiAlias(true);
		
		// Starts the frame loop so the Intro animation plays as soon as the view is first drawn.
		mIsRunning = true;
		invalidate();
	}

	/**
	 * The average is taken before and after adding the sample, and the matching value interpolator
	 * is set to ramp from the old to the new average with a duration of 100. In other modes the
	 * sample still enters the buffer, but nothing is animated.
	 */
	public void addSpeed(int value) {

		long oldValue = mSmoothingBuffer.getAverage();
		mSmoothingBuffer.addValue(value);
		long newValue = mSmoothingBuffer.getAverage();

		if (mCurrentMode == Mode.Download) {
			mValueInterpolatorDownload
					.setup(oldValue, newValue, 100);
		} else if (mCurrentMode == Mode.Upload) {
			mValueInterpolatorUpload
					.setup(oldValue, newValue, 100);
		}

	}

	/**
	 * Every call sets the mode and empties the smoothing buffer; the branches then retarget the
	 * interpolators. Intro, Idle and Outro change nothing else, so their durations are ignored.
	 */
	public void setPhase(Mode phase, long duration) {
		mCurrentMode = phase;

		mSmoothingBuffer.resetBuffer();
		
		// Connecting returns all bubble rings and both speed values from wherever they are to 0,
		// leaving the overall ring untouched.
		if (phase == Mode.Connecting) {
			mProgressInterpolatorDownload.setup(
					mProgressInterpolatorDownload.getValue(), 0.0, duration);
			mProgressInterpolatorUpload.setup(
					mProgressInterpolatorUpload.getValue(), 0.0, duration);
			mProgressInterpolatorPing.setup(
					mProgressInterpolatorPing.getValue(), 0.0, duration);

			mValueInterpolatorUpload.setup(mValueInterpolatorUpload.getValue()
					, 0.0, duration);
			mValueInterpolatorDownload.setup(
					mValueInterpolatorDownload.getValue(), 0.0, duration);

		} else if (phase == Mode.Ping) {
			mProgressInterpolatorPing.setup(0, 360.0, duration);

		} else if (phase == Mode.Download) {
            // Download closes the ping ring and starts the download ring sweeping from 0 to 360
            // over the given duration.
            mProgressInterpolatorPing.end(500);
			mProgressInterpolatorDownload.setup(0, 360.0,
					duration);

		} else if (phase == Mode.ConnectingUpload) {
            // The download ring is closed, and the download speed arc returns to 0 with a fixed
            // duration of 2000, whatever duration was passed.
            mProgressInterpolatorDownload.end(500);

			mValueInterpolatorDownload
					.setup(mValueInterpolatorDownload.getValue(), 0, 2000);

		} else if (phase == Mode.Upload) {
			mProgressInterpolatorUpload.setup(0, 360.0, duration);

		} else if (phase == Mode.Abort) {

			// Abort returns every ring, including the overall one, and both speed values to 0;
			// when the overall ring reaches 0, onDraw stops the frame loop.
			mProgressInterpolatorOverall.setup(
					mProgressInterpolatorOverall.getValue(), 0.0, duration);
			mProgressInterpolatorDownload.setup(
					mProgressInterpolatorDownload.getValue(), 0.0, duration);
			mProgressInterpolatorUpload.setup(
					mProgressInterpolatorUpload.getValue(), 0.0, duration);
			mProgressInterpolatorPing.setup(
					mProgressInterpolatorPing.getValue(), 0.0, duration);

			mValueInterpolatorUpload.setup(
					mValueInterpolatorUpload.getValue(), 0, duration);
			mValueInterpolatorDownload.setup(
					mValueInterpolatorDownload.getValue(), 0, duration);

		} else if (phase == Mode.Finished) {
			// Finished brings every ring to its end and drops both speed values to 0; onDraw then
			// starts Outro once the overall ring equals its end value.
			mProgressInterpolatorOverall.end(duration);
			mProgressInterpolatorDownload.end(duration);
			mProgressInterpolatorUpload.end(duration);
			mProgressInterpolatorPing.end(duration);

			mValueInterpolatorUpload
					.setup(mValueInterpolatorUpload.getValue(), 0, duration);
			mValueInterpolatorDownload
					.setup(mValueInterpolatorDownload.getValue(), 0, duration);
		}

	}

	/**
	 * The drawing order matters: the debug fill and background bitmap are drawn in pixels, the
	 * canvas is then scaled, and the overall ring, dots, bubbles, labels, icon and speed arcs
	 * follow, with mode changes and frame scheduling mixed in.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (mShowDebug) {
			canvas.drawRect(0, 0, mWidth, getHeight(), mPaintDebugBackground);
		}
		// Drawn before canvas.scale because the bitmap is already at pixel size and already holds
		// the scaled scale.
		if (mBitmapBackground != null) {
			canvas.drawBitmap(mBitmapBackground, 0, 0, mPaintBackground);
		}

		// Uniform scale from the width only; heights above 1000 units, up to 1120, are covered by
		// the 1.12 aspect ratio from onMeasure.
		canvas.scale(mWidth / SCALE_FACTOR, mWidth / SCALE_FACTOR);
		float degree = (float) mProgressInterpolatorOverall.getValue();

		// The arc starts at 145° and sweeps clockwise; with the 270 end value from
		// startOverallProgressAnimation it ends at 415°, which is 55°.
		if (degree > 0) {
			canvas.drawArc(mRectProgressOverall, 145, degree, false,
					mPaintRingProgress);
		}

		// The exact comparison with 0 stops the loop only once a reverse animation has landed on
		// 0.
		if ((mCurrentMode == Mode.Abort || mCurrentMode == Mode.Outro)
				&& degree == 0) {
			mIsRunning =false;
		}


		// When the overall ring reaches its end exactly, the mode moves to Outro and each ring
		// interpolator is reversed, from end back to start, with a duration of 2000.
		if (mCurrentMode == Mode.Finished
				&& degree == mProgressInterpolatorOverall.getEndValue()) {
			mCurrentMode = Mode.Outro;

			mProgressInterpolatorOverall.setup(
					mProgressInterpolatorOverall.getEndValue(),
					mProgressInterpolatorOverall.getStartValue(), 2000);
			mProgressInterpolatorDownload.setup(
					mProgressInterpolatorDownload.getEndValue(),
					mProgressInterpolatorDownload.getStartValue(), 2000);
			mProgressInterpolatorUpload.setup(
					mProgressInterpolatorUpload.getEndValue(),
					mProgressInterpolatorUpload.getStartValue(), 2000);
			mProgressInterpolatorPing.setup(
					mProgressInterpolatorPing.getEndValue(),
					mProgressInterpolatorPing.getStartValue(), 2000);
		}
		

		// Three dots at y = 1070, 60 units apart, each taking its next radius from its table and
		// wrapping at the end.
		if (mCurrentMode == Mode.Connecting
				|| mCurrentMode == Mode.ConnectingUpload) {

		    radius = mKRDotsRadiusSides[mKRDotIndexLeft];
		    mKRDotIndexLeft++;
		    if (mKRDotIndexLeft >= mKRDotsRadiusSides.length) {
		    	mKRDotIndexLeft = 0;
		    }

		      canvas.drawCircle(440, 1070, radius, mKRDotsPaint);

		    
		    radius = mKRDotsRadiusMiddle[mKRDotIndexMiddle];
		    mKRDotIndexMiddle++;
		    if (mKRDotIndexMiddle >= mKRDotsRadiusMiddle.length) {
		    	mKRDotIndexMiddle = 0;
		    }

		      canvas.drawCircle(500, 1070, radius, mKRDotsPaint);

		    
		    radius = mKRDotsRadiusSides[mKRDotIndexRight];
		    mKRDotIndexRight++;
		    if (mKRDotIndexRight >= mKRDotsRadiusSides.length) {
		    	mKRDotIndexRight = 0;
		    }

		      canvas.drawCircle(560, 1070, radius, mKRDotsPaint);

			
		}
		
		// subSize stays 0 outside Intro, so the Intro-completion check below can only succeed in
		// Intro.
		float subSize = 0.0f;

		if (mCurrentMode == Mode.Intro) {

			subSize = (float) (180.0f * mProgressInterpolatorIntro.getValue());
		}

		if (mCurrentMode == Mode.Intro) {
			canvas.drawCircle(510, 830, subSize, mPaintRingBackground);
			canvas.drawCircle(510, 830, subSize, mPaintRingBackgroundStroke);
		} else {
			// Outside Intro the bubbles have the full 180 radius, and their progress rings start
			// at 270°, the top of each bubble.
			canvas.drawCircle(510, 830, 180, mPaintRingBackground);
			canvas.drawCircle(510, 830, 180, mPaintRingBackgroundStroke);

			degree = (float) mProgressInterpolatorPing.getValue();

			if (degree > 0) {
				canvas.drawArc(mRectProgressPing, 270, degree, false,
						mPaintRingProgress);
			}
		}

		if (mCurrentMode == Mode.Intro) {
			canvas.drawCircle(210, 920, subSize, mPaintRingBackground);
			canvas.drawCircle(210, 920, subSize, mPaintRingBackgroundStroke);
		} else {
			canvas.drawCircle(210, 920, 180, mPaintRingBackground);
			canvas.drawCircle(210, 920, 180, mPaintRingBackgroundStroke);

			degree = (float) mProgressInterpolatorDownload.getValue();

			if (degree > 0) {
				canvas.drawArc(mRectProgressDownload, 270, degree, false,
						mPaintRingProgress);
			}
		}

		if (mCurrentMode == Mode.Intro) {
			canvas.drawCircle(790, 920, subSize, mPaintRingBackground);
			canvas.drawCircle(790, 920, subSize, mPaintRingBackgroundStroke);
		} else {
			canvas.drawCircle(790, 920, 180, mPaintRingBackground);
			canvas.drawCircle(790, 920, 180, mPaintRingBackgroundStroke);

			degree = (float) mProgressInterpolatorUpload.getValue();

			if (degree > 0) {
				canvas.drawArc(mRectProgressUpload, 270, degree, false,
						mPaintRingProgress);
			}
		}

		// The bubbles have fully grown when the intro value reaches 1.0, which gives 180 exactly;
		// the view then rests in Idle and stops redrawing.
		if (subSize == 180.0f) {
			mCurrentMode = Mode.Idle;
            mIsRunning = false;

		}

		if (mCurrentMode != Mode.Intro) {
			canvas.drawText("Ping", 510, 740, mPaintLabelText);
			canvas.drawText("Download", 210, 840, mPaintLabelText);
			canvas.drawText("Upload", 790, 840, mPaintLabelText);

			canvas.drawText("ms", 510, 940, mPaintLabelText);
			canvas.drawText("kbit/s", 210, 1040, mPaintLabelText);
			canvas.drawText("kbit/s", 790, 1040, mPaintLabelText);

			// During Download the live value is divided by 1000 for the kbit/s label, so an
			// interpolated 2,500,000 shows as 2500; in any other mode the stored value from
			// setValues is shown.
			int download = (int) (mCurrentMode == Mode.Download ? mValueInterpolatorDownload
					.getValue() / 1000.0 : mDownloadValue);
					

			// Values above 0 use the active paint, and 0 or negative values use the inactive
			// paint.
			canvas.drawText("" + download, 210, 950,
					download > 0 ? mPaintValuesActive : mPaintValuesInActive);

			int upload = (int) (mCurrentMode == Mode.Upload ? mValueInterpolatorUpload
					.getValue() / 1000.0 : mUploadValue);

			canvas.drawText("" + upload, 790, 950,
					upload > 0 ? mPaintValuesActive : mPaintValuesInActive);

			canvas.drawText("" + mPingValue, 510, 850,
					mPingValue > 0 ? mPaintValuesActive : mPaintValuesInActive);
		}

		// Only the Wifi and Mobile icons draw the caption set by setConnectionType.
		switch (mCurrentConnectionType) {

		case Wifi:
			canvas.drawCircle(500, 500, 10, mPaintWifiFill);
			canvas.drawPath(mPathWifi, mPaintWifiStroke);

			if (mCurrentConnectionTypeText != null) {
				canvas.drawText(mCurrentConnectionTypeText, 500, 585,
						mPaintConnectionTypeBonus);
			}

			break;
		case Bluetooth:
			canvas.drawPath(mPathBluetooth, mPaintBluetooth);

			break;
		case Mobile:
			canvas.drawPath(mPathMobile, mPaintMobile);

			if (mCurrentConnectionTypeText != null) {
				canvas.drawText(mCurrentConnectionTypeText, 500, 585,
						mPaintConnectionTypeBonus);
			}

			break;
		case Ethernet:
			canvas.drawPath(mPathEthernet, mPaintEthernet);

			break;
		case None:
			canvas.drawPath(mPathNoConnection, mPaintNoConnection);

			break;
		default:
			canvas.drawText("?", 500, 570, mPaintUnknown);

			break;
		}

		// The download arc starts at 330° and sweeps counter-clockwise by the mapped angle, over
		// the background arc from 150° to 330°; mRectDownload must already exist, so onSizeChanged
		// has to have run.
		float downloadAngle = getSpeedAngle(Math.round(
				mValueInterpolatorDownload
				.getValue()));

		canvas.drawArc(mRectDownload, 330.0f, -downloadAngle, false,
				mPaintGaugeForegroundDownload);

		float uploadAngle = getSpeedAngle(Math.round(
                mValueInterpolatorUpload
                        .getValue()));

		// 410° equals 50°, the clockwise end of the upload background arc from 230° to 410°, so
		// the upload value also grows counter-clockwise.
		canvas.drawArc(mRectUpload, 410.0f, -uploadAngle, false,
				mPaintGaugeForegroundUpload);

		
		
		long now = SystemClock.elapsedRealtime();

		long frametime = 0;

		// On the first frame frametime stays 0, so the full target delay is used.
		if (mLastFrameUpdate > 0) {
			frametime = now - mLastFrameUpdate;

			if (mShowDebug) {
				double fps = 1000.0 / frametime;
				canvas.drawText("Frametime: " + frametime + " FPS: " + fps, 20,
						50, mPaintDebugFps);
			}
		}
		mLastFrameUpdate = now;

		// The target frame time is 17 in Intro and 33 otherwise. For example, with 12 ms since the
		// last non-Intro frame the next redraw is posted 21 ms later; if the frame is already
		// late, the view invalidates at once.
		if (mIsRunning) {
			long intendedFrameTime = mCurrentMode == Mode.Intro ? 17 : 33;
			
			if (frametime >= intendedFrameTime) {
				invalidate();
			} else {
				postInvalidateDelayed(intendedFrameTime - frametime);
			}
		}

	}

	/**
	 * Only stores the numbers; they appear at the next onDraw, since this method does not
	 * invalidate.
	 */
	public void setValues(int download, int upload, int ping) {
		mDownloadValue = download;
		mUploadValue= upload;
		mPingValue = ping;
	}

	/**
	 * Maps a speed to 0–180° in nine linear segments of 20° each, with boundaries at 10k, 100k,
	 * 200k, 500k, 1M, 5M, 10M, 50M and 300M, matching the printed scale. For example, 3,000,000
	 * lies in the 1M–5M segment: 100 + 2,000,000 / 4,000,000 × 20 = 110°. Anything at or above
	 * 300,000,000 is clamped to 180°.
	 */
	private float getSpeedAngle(long speed) {

		if (speed >= 300000000) {
			return 180.0f;
		}

		// Negative speeds also take this branch and give a negative angle.
		if (speed <= 10000) {
			return (speed / 10000.0f) * 20.0f;
		}
		if (speed <= 100000) {
			return (speed - 10000L) / 90000.0f * 20.0f + 20.0f;
		}

		if (speed <= 200000) {
			return 40.0f + (speed - 100000L) / 100000.0f * 20.0f;
		}

		if (speed <= 500000) {
			return 60.0f + (speed - 200000L) / 300000.0f * 20.0f;
		}

		if (speed <= 1000000) {
			return 80.0f + (speed - 500000L) / 500000.0f * 20.0f;
		}

		if (speed <= 5000000) {
			return 100.0f + (speed - 1000000L) / 4000000.0f * 20.0f;
		}

		if (speed <= 10000000) {
			return 120.0f + (speed - 5000000L) / 5000000.0f * 20.0f;
		}

		if (speed <= 50000000) {
			return 140.0f + (speed - 10000000L) / 40000000.0f * 20.0f;
		}

		if (speed <= 300000000) {
			return 160.0f + (speed - 50000000L) / 250000000.0f * 20.0f;
		}

		return 0;

	}

	/**
	 * Rebuilds the static scale at the new pixel size so onDraw can blit it instead of redrawing
	 * about ninety ticks and twenty labels each frame.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		mWidth = w;

		// Pre-render the static scale into a bitmap matching the new size
		if (mBitmapBackground != null) {
			// The old bitmap is recycled before it is replaced, so its pixel memory is freed right
			// away.
			mBitmapBackground.recycle();
		}

		mBitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(mBitmapBackground);
		backgroundCanvas.scale(mWidth / SCALE_FACTOR, mWidth / SCALE_FACTOR);

		drawScale(backgroundCanvas);

	}

	/**
	 * Restarts the overall ring from 0 toward 270 and restarts the frame loop, which may have
	 * stopped in Idle.
	 */
	public void startOverallProgressAnimation(long duration) {
		mIsRunning = true;
		mProgressInterpolatorOverall.setup(0.0, 270.0f, duration);
		
		invalidate();
	}

	/**
	 * Passes a new remaining-time estimate to the running overall interpolator.
	 */
	public void updateOverallProgressAnimation(long estimatedRemaining) {
		mProgressInterpolatorOverall.setRemaining(estimatedRemaining);
	}	

	/**
	 * Draws the outer disc, both grey background arcs, the tick marks and, outside edit mode, the
	 * value labels, working only in virtual coordinates. Each restore undoes the previous
	 * rotation, so every block starts from the scaled but unrotated canvas.
	 */
	private void drawScale(Canvas canvas) {

		canvas.save();

		// A circle of radius 470 centred at (500, 500), filled and then outlined.
		canvas.drawCircle(500, 500, 470, mPaintRingBackground);
		canvas.drawCircle(500, 500, 470, mPaintRingBackgroundStroke);

		mRectDownload = new RectF(160, 160, 840, 840);
		canvas.drawArc(mRectDownload, 150, 180, false,
				mPaintGaugeBackgroundDownload);
		
		mRectUpload = new RectF(290, 290, 710, 710);
		canvas.drawArc(mRectUpload, 230, 180, false,
				mPaintGaugeBackgroundUpload);

		// A tick is drawn straight up from the centre, at the 270° position; rotating by 240 puts
		// the first tick at 150°, the start of the download arc, and 91 steps of 2° reach 330°.
		canvas.rotate(240, 500, 500);

		float degree = 0.0f;

		// Both ends get a long thick tick, every 20° a short thick one, and every 4° a thin one;
		// the 2°-offset positions get a tick only below 20°. That band lies next to 150°, where
		// the download arc is for angles of 160–180°, meaning speeds above 50M.
		while (degree <= 180.0f) {

			if ((degree % 4) == 0 && degree != 0 && degree != 180.0f) {
				canvas.drawLine(500.0f, 110.0f, 500.0f, 125.0f, mPaintScaleThin);
			}
			if (degree == 0 || degree == 180.0f) {
				canvas.drawLine(500.0f, 100.0f, 500.0f, 195.0f, mPaintScaleThick);
			}

			if (degree % 20 == 0 && degree != 0 && degree != 180.0f) {
				canvas.drawLine(500.0f, 100.0f, 500.0f, 125.0f,
						mPaintScaleThick);
			}

			if (degree < 20 && (degree % 4) != 0) {
				canvas.drawLine(500.0f, 110.0f, 500.0f, 125.0f,
						mPaintScaleThinMax);
			}
			
			canvas.rotate(2.0f, 500, 500);

			degree += 2.0f;
		}

		// Labels are skipped in the layout editor; the tick marks are still drawn.
		if (isInEditMode() == false) {

			// Resets the tick rotation before the labels are laid along a 410-radius circle, whose
			// length is about 2576 units, so an offset of 1250 is roughly half-way around.
			canvas.restore();
			canvas.save();

			canvas.rotate(-25, 500, 500);

			Path pathText = new Path();
			pathText.addCircle(500.0f, 500.0f, 410.0f, Path.Direction.CW);

			canvas.drawTextOnPath("0", pathText, 1250.0f, 0.0f, mPaintScaleText);
			canvas.drawTextOnPath("10k", pathText, 1120.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("100k", pathText, 980.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("200k", pathText, 830.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("500k", pathText, 680.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("1M", pathText, 540.0f, 0.0f, mPaintScaleText);
			canvas.drawTextOnPath("5M", pathText, 390.0f, 0.0f, mPaintScaleText);
			canvas.drawTextOnPath("10M", pathText, 250.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("50M", pathText, 115.0f, 0.0f,
					mPaintScaleText);
			canvas.drawTextOnPath("300M", pathText, 0.0f, 0.0f, mPaintScaleText);

			canvas.restore();
			canvas.save();

			canvas.rotate(50, 500, 500);

			Path pathText2 = new Path();
			pathText2.addCircle(500.0f, 500.0f, 265.0f, Path.Direction.CW);

			canvas.drawTextOnPath("0", pathText2, 825.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("10k", pathText2, 740.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("100k", pathText2, 650.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("200k", pathText2, 560.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("500k", pathText2, 460.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("1M", pathText2, 370.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("5M", pathText2, 280.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("10M", pathText2, 190.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("50M", pathText2, 100.0f, 0.0f,
					mPaintScaleTextSmall);
			canvas.drawTextOnPath("300M", pathText2, 0.0f, 0.0f,
					mPaintScaleTextSmall);

		}

		// In edit mode this restore matches the save at the start of the method; otherwise it
		// matches the save made before the inner labels.
		canvas.restore();
		canvas.save();
		// 270 + 320 = 590, which is 230°, so the inner ticks start at the start of the upload arc
		// and end at 410°.
		canvas.rotate(320, 500, 500);

		degree = 0.0f;

		while (degree <= 180.0f) {

			if ((degree % 4) == 0 && degree != 0 && degree != 180.0f) {
				canvas.drawLine(500.0f, 250.0f, 500.0f, 266.0f, mPaintScaleThin);
			}
			if (degree == 0 || degree == 180.0f) {
				canvas.drawLine(500.0f, 245.0f, 500.0f, 315.0f, mPaintScaleThick);
			}

			if (degree % 20 == 0 && degree != 0 && degree != 180.0f) {
				canvas.drawLine(500.0f, 245.0f, 500.0f, 266.0f,
						mPaintScaleThick);
			}

			if (degree < 20 && (degree % 4) != 0) {
				canvas.drawLine(500.0f, 250.0f, 500.0f, 266.0f,
						mPaintScaleThinMax);
			}
			canvas.rotate(2.0f, 500, 500);

			degree += 2.0f;
		}

		canvas.restore();

	}

	/**
	 * Keeps height = width × 1.12 within the offered size and fixes both as EXACTLY, ignoring the
	 * measure modes. For example, 1000 × 1500 gives 1000 × 1120; 1000 × 1000 gives a calculated
	 * height of 1120, which is too tall, so the width becomes 892 (1000 / 1.12, truncated) and the
	 * height stays 1000.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Scale aspect ratio for new height

                double aspectRation = 1.12;

                int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
                int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

                int finalWidth, finalHeight;

                int calculatedHeight = (int)Math.round((double)originalWidth * aspectRation);

                if (calculatedHeight > originalHeight) {

                    finalWidth = (int)((double)originalHeight / aspectRation);
                    finalHeight = originalHeight;

                } else {

                    finalWidth = originalWidth;
                    finalHeight = calculatedHeight;

                }

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));

	}

}
