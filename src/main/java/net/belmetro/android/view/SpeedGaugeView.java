/*
 * A custom Android view for a speed test screen that draws a ping, download or upload figure from
 * a SpeedResult as large or compact text, with an icon and a bar chart of its samples, and maps
 * speeds onto a 160-degree gauge sweep. Callers supply data with setResult, choose units with
 * setSettingUnits, load icons with loadIcons once the width is known, and draw through drawValue
 * on a canvas they pass in. onSizeChanged keeps the width, height and diameter current, and
 * invalidateThrottled limits redraw requests. barPaint and labelPaint are shared and are changed
 * by each drawing call, so a color or alpha set in one call stays until onDraw or the next
 * drawValue resets it.
 */
package net.belmetro.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.belmetro.android.MainActivity;
import net.belmetro.android.R;
import net.belmetro.android.model.SpeedResult;

public class SpeedGaugeView
		extends View
{
	//--------------------------------------------------------------------------
	private final int frameDelay = 25;
	private long lastInvalidateTime = 0, currentTime = 0;
	public Context context;
	public boolean initialized = false;
	public int width = 0;
	public boolean hasActivity = false;
	public MainActivity mainActivity;

	public Paint barPaint = new Paint();
	public Paint trackPaint = new Paint();
	public Paint labelPaint = new Paint();
	public Paint titlePaint = new Paint();
	public Paint borderPaint = new Paint();
	public Paint fillPaint = new Paint();
	public Paint bitmapPaint = new Paint();
	public Paint backgroundPaint = new Paint();

	public final int[] segmentColors = {0xff888888, 0xfff2e833, 0xff25dc3a};
	public final int[] levelStops = {15, 40, 80};
	public int textSize = 10;
	public int textPadding = 35;

	public int mode = 0;
	public int selected = 0;
	public int sideMargin = 50;

	public int pendingValue = 0;

	public float scale = 1;	//Scale multiplier for text size
	public Path arcPath = new Path();
	public int lastLevel = 0;
	public int ticks = 0;
	public int progressPhase = 0;
	public float angle = 0f;
	public int iconSizeDp = 24;

	public int screenOrientation = Configuration.ORIENTATION_PORTRAIT;


	public int viewWidth = 0;
	public int viewHeight = 0;
	public int diameter = 0;
	public boolean animating = false;
	public boolean visible = true;
	Path bgPath = new Path();
	RectF bgBounds = new RectF();
	RectF barBounds = new RectF();
	public RectF rect;
	public RectF innerRect;
	public boolean iconsLoaded = false;

	public boolean animEnabled = true;
	public Bitmap[] icons = new Bitmap[3];

	final float[] speedBreakpoints = {0, 1000, 2000, 5000, 10000, 30000, 50000};	//Speed calibration points

	int value = -1;
	int lastValue = 0;
	int peak = 0;

	public String displayText = "";

	/**
	 * Six segments match the six intervals between the seven speed breakpoints, so each interval
	 * gets one stepAngle of the sweep.
	 */
	final int segmentCount = 6;
	int sweepAngle = 160;
	/**
	 * -90 - 80 = -170 degrees, which centres the 160-degree sweep on -90; canvas angles run
	 * clockwise from three o'clock, so -90 points straight up.
	 */
	int startAngle = -90 - (sweepAngle / 2);
	/**
	 * 160 / 6 is about 26.67 degrees per breakpoint interval, and tickLength is 5% of that, about
	 * 1.33.
	 */
	float stepAngle = (float) sweepAngle / segmentCount;
	float tickLength = stepAngle * 0.05f;

	boolean running = false;
	int animDuration = 500;
	long animStart = 0;
	int animFrame = 0;
	/**
	 * animFrame counts from 0 to 35 and then wraps, which sets the pulse period of the waiting
	 * animation in drawValue.
	 */
	final int frameCount = 35;

	float xScale = 1.0f;
	float yScale = 1.0f;
	int offsetX = 0;
	int offsetY = 0;

	/**
	 * One stroke paint and one fill paint per gauge segment, each colored from its own color
	 * resource in the constructor.
	 */
	public Paint[] strokePaints = new Paint[segmentCount];
	public Paint[] fillPaints = new Paint[segmentCount];

	public String unitLabel = "";
	public String unitLabelLong = "";

	float speedScale = 1.0f;

	//--------------------------------------------------------------------------
	public SpeedGaugeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		this.setFocusable(true);
		// Before layout getWidth and getHeight return 0, so diameter stays 0 until onSizeChanged
		// supplies the real size.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

		updateDiameter();
		for (int ind = 0; ind < segmentCount; ind++)
		{
			strokePaints[ind] = new Paint();
			strokePaints[ind].setColor(Color.WHITE);
			strokePaints[ind].setStrokeWidth(1f);
			strokePaints[ind].setAntiAlias(true);
			strokePaints[ind].setStyle(Paint.Style.STROKE);
			// Text size is 75% of the dimension resource, rounded to whole pixels.
			strokePaints[ind].setTextSize(Math.round(textSize * 0.75));
			fillPaints[ind] = new Paint();
			fillPaints[ind].setColor(Color.WHITE);
			fillPaints[ind].setStrokeWidth(1f);
			fillPaints[ind].setAntiAlias(true);
			fillPaints[ind].setStyle(Paint.Style.FILL);
			fillPaints[ind].setTextSize(Math.round(textSize * 0.75));
		}

		strokePaints[0].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_0));
		strokePaints[1].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_1));
		strokePaints[2].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_2));
		strokePaints[3].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_3));
		strokePaints[4].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_4));
		strokePaints[5].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_5));
		fillPaints[0].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_0));
		fillPaints[1].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_1));
		fillPaints[2].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_2));
		fillPaints[3].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_3));
		fillPaints[4].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_4));
		fillPaints[5].setColor(ContextCompat.getColor(context, R.color.speed_down_segmet_5));
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(ContextCompat.getColor(context, R.color.resultItemBg));
	}

	//==========================================================================
	public void setScreenOrientation(int screenOrientation)
	{
		this.screenOrientation = screenOrientation;
	}

	public void setEnabledAnim(boolean enabled)
	{
		this.animEnabled = enabled;
	}

	/**
	 * Keeps diameter equal to the smaller of viewWidth and viewHeight, so a circle of that size
	 * fits the view.
	 */
	public void updateDiameter()
	{
		diameter = viewWidth;
		if (diameter > viewHeight)
		{
			diameter = viewHeight;
		}
	}

	public String formatValue(float value, final int digits)
	{
		String result = "";
		// Counts the digits of the integer part and spends the rest of the digit budget on
		// decimals. For example, 12.345 with 3 digits gives "12.3", 0.5 gives "0.50", and 1234.5
		// gives "1234" with no decimals.
		int valueLength = String.valueOf((int) value).length();
		if (valueLength >= digits)
		{
			result = String.valueOf((int) value);
		}
		else
		{
			// String.format without a locale uses the default locale, so the decimal separator can
			// be a comma.
			result = String.format("%." + (digits - valueLength) + "f", value);
		}
		return result;

	}

	//--------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		//set colors
		int scaledTextSize = (int) (getResources().getDimensionPixelSize(R.dimen.myFontSize) * scale);
		// Padding is 30% of the scaled font size; scale multiplies the font dimension before any
		// derived size is computed.
		textPadding = (int) Math.round(scaledTextSize * 0.3);

		// Side margin is 12% of the current width, recomputed on each draw so it follows size
		// changes.
		sideMargin = Math.round(this.getWidth() * 0.12f);

		// Resets the shared paints on each draw, undoing the colors, alphas and styles that
		// drawValue and drawBars leave behind.
		barPaint.setColor(Color.WHITE);
		barPaint.setStrokeWidth(1f);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setTextSize(Math.round(scaledTextSize * 0.75));

		trackPaint.setColor(0x44888888);
		trackPaint.setStrokeWidth(3f);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);

		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(Math.round(scaledTextSize * 0.9));
		labelPaint.setTextAlign(Paint.Align.CENTER);

		titlePaint.setColor(Color.WHITE);
		titlePaint.setStrokeWidth(2f);
		titlePaint.setAntiAlias(true);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setTextSize(Math.round(scaledTextSize * 0.75));

		canvas.drawColor(Color.TRANSPARENT);

		borderPaint.setColor(0xffD3250D);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setDither(false);
		borderPaint.setStrokeWidth(2f);
		borderPaint.setAntiAlias(true);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setDither(false);
		fillPaint.setStrokeWidth(1f);
		fillPaint.setAntiAlias(true);

		//----------------------------------------------------------
	}

	public void setMainActivity(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
		// hasActivity records that the activity reference is set, so it can be tested without a
		// null check.
		this.hasActivity = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		// Recomputes diameter from the new width and height.
		updateDiameter();
	}

	//--------------------------------------------------------------------------
	public void invalidateThrottled()
	{
		currentTime = System.currentTimeMillis();
		// Calls that come within 25 ms of the last accepted one are dropped, not delayed, so the
		// final state of a fast burst is redrawn only if a later call arrives.
		if (currentTime - lastInvalidateTime > frameDelay)
		{
			lastInvalidateTime = currentTime;
			this.invalidate();
		}
	}

	//--------------------------------------------------------------------------
	public void loadIcons()
	{
		// Icon size is textSize × 1.9 and then × 1.25, with each step truncated to an int. For
		// example, textSize 20 gives 38 and then 47.
		int size = (int) (textSize * 1.9f);
		size *= 1.25f;
		if (viewWidth == 0)
		{
			viewWidth = this.getWidth();
		}
		// Caps the icon at 8% of the view width. For example, a width of 400 caps it at 32 pixels.
		// This needs the view to be laid out, because a zero width makes the cap 0.
		if (size > viewWidth * 0.08f)
		{
			size = (int) (viewWidth * 0.08f);
		}

		Bitmap b;
		// The icon order is ping, download, upload, matching the type index that drawValue uses
		// with icons[type].
		b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ping);
		icons[0] = Bitmap.createScaledBitmap(b, size, size, true);
		b.recycle();
		b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down);
		icons[1] = Bitmap.createScaledBitmap(b, size, size, true);
		b.recycle();
		b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_up);
		icons[2] = Bitmap.createScaledBitmap(b, size, size, true);
		b.recycle();
	}

	public SpeedResult result;

	public void setResult(SpeedResult result)
	{
		this.result = result;
	}

	//--------------------------------------------------------------------------------------------------------------
	public String getStringResource(String name)
	{
		// Looks up a string resource by name at runtime and falls back to the name itself when
		// getIdentifier returns 0.
		String result = name;
		String packageName = context.getPackageName();
		int resId = getResources().getIdentifier(name, "string", packageName);
		if (resId != 0)
		{
			result = context.getString(resId);
		}
		return result;
	}

	//--------------------------------------------------------------------------
	private void drawBars(Canvas canvas, float[] samples, int count, int offsetX, int offsetY, int width, int height)
	{
		// A count of zero draws nothing. The scratch array holds 100 values, so count must not
		// exceed 100.
		if (count == 0)
		{
			return;
		}
		float spaceSize = 0.1f;
		float max = 0;
		float samplesX[] = new float[100];
		// width / count is integer division before the float is stored. For example, width 300 and
		// count 7 give bars 42 wide with a 4.2 margin on each side. The margin is never below 1
		// pixel.
		float barWidth = width / count;
		float margin = spaceSize * barWidth;
		if (margin < 1)
		{
			margin = 1;
		}
		//Copy values for correct scaling preserving original data
		for (int ind = 0; ind < count; ind++)
		{
			samplesX[ind] = samples[ind];
		}
		//Scale values so that the maximum becomes 100
		for (int ind = 0; ind < count; ind++)
		{
			if (max < samplesX[ind])
			{
				max = samplesX[ind];
			}
		}
		// Scaling by 100 / max makes the tallest bar fill the full height. If every sample is 0,
		// the division gives NaN and the > 0 test below skips every bar.
		if (max != 100.0)
		{
			for (int ind = 0; ind < count; ind++)
			{
				samplesX[ind] = (samplesX[ind] / max * 100);
			}
		}
		barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		for (int ind = 0; ind < count; ind++)
		{
			if (samplesX[ind] > 0)
			{
				// A bar's top sits at height × value / 100 above the bottom edge. For example,
				// value 50 at height 80 gives a bar 40 pixels tall.
				canvas.drawRect(
						new RectF
								(
										offsetX + ind * barWidth + margin,
										offsetY + height - (height * (samplesX[ind] / 100)),
										offsetX + (1 + ind) * barWidth - margin,
										offsetY + height
								), barPaint);
			}
		}
		// Restores the stroke style, because barPaint is shared with other drawing.
		barPaint.setStyle(Paint.Style.STROKE);
	}

	//--------------------------------------------------------------------------------------------------------------
	public void drawValue(Canvas canvas, int offsetX, int offsetY, int width, int height, int type, boolean small, int animMode, float animProgress)
	{
		// Compact layout uses 1.9 × textSize for the icon and text, the large layout 3.2 ×
		// textSize. The line height is 1.25 times that.
		int iconSize = (int) (textSize * 1.9f);
		if (!small)
		{
			iconSize = (int) (textSize * 3.2f);
		}
		int lineHeight = (int) (iconSize * 1.25f);

		displayText = "-";
		// A local copy, so ping can show "ms" without changing the field used for speeds.
		String unitLabel = this.unitLabel;
		String title = "";
		labelPaint.setColor(Color.WHITE);
		// In mode 3 the text fades out as animProgress goes from 0 to 1. For example, a progress
		// of 0.4 gives alpha 153.
		if (animMode == 3)
		{
			labelPaint.setARGB((int) (255 * (1f - animProgress)), 255, 255, 255);
		}
		labelPaint.setTextAlign(Paint.Align.CENTER);
		if (small)
		{
			labelPaint.setTextAlign(Paint.Align.RIGHT);
		}
		//get data:
		switch (type)
		{
			// Type 1 is download, 2 is upload, and any other value is ping; the same index selects
			// the icon.
			case 1:
				if (result != null)
				{
					if (result.downloadSpeed > 0)
					{
						// Speeds are multiplied by unitMultiplier and divided by 1000. For
						// example, 25000 shows as "25.0" with multiplier 1 and as "25000" with
						// multiplier 1000. A value of zero or less keeps "-".
						displayText = formatValue(result.downloadSpeed * unitMultiplier / 1000, 3);
					}
				}
				title = getStringResource("test_down");
				break;
			case 2:
				if (result != null)
				{
					if (result.uploadSpeed > 0)
					{
						displayText = formatValue(result.uploadSpeed * unitMultiplier / 1000, 3);
					}
				}
				title = getStringResource("test_up");
				break;
			default:
				if (result != null)
				{
					if (result.pingMin > 0)
					{
						displayText = formatValue(result.pingMin, 2);
					}
				}
				unitLabel = "ms";
				title = getStringResource("test_ping");
				break;
		}
		// Mode 1 shows "..." and advances the shared pulse frame once per call.
		if (animMode == 1)
		{
			displayText = "...";
			animFrame++;
			if (animFrame > frameCount)
			{
				animFrame = 0;
			}
		}
		// The large layout draws nothing while there is no value. The compact layout still shows
		// its icon and "-".
		if ((!small) && (displayText.equals("-")))
		{
			return;
		}
		if (small)
		{
			if (animMode == 1)
			{
				// The icon alpha follows a sine pulse over frames 0 to 35. It is 250 at frame 0
				// and falls to about 101 at frame 17.
				int offset = (int) (Math.sin((float) animFrame / frameCount * Math.PI) * 150);
				bitmapPaint.setAlpha(250 - offset);
			}
			else
			{
				bitmapPaint.setAlpha(255);
			}
			canvas.drawBitmap(icons[type], offsetX, offsetY, bitmapPaint);
		}
		labelPaint.setTextSize(iconSize);
		if (small)
		{
			// The compact layout right-aligns the value and then the unit below it, at half the
			// size, against the right edge.
			canvas.drawText(displayText, offsetX + width, offsetY + lineHeight * 0.75f, labelPaint);
			labelPaint.setTextSize(iconSize * 0.5f);
			canvas.drawText(unitLabel, offsetX + width, offsetY + lineHeight * 1.25f, labelPaint);
		}
		else
		{
			canvas.drawText(displayText, (width / 2) + offsetX, offsetY + lineHeight * 0.75f, labelPaint);
			// The value's width plus two spaces, measured at full size, places the unit to the
			// right and the title to the left of the centred value with a gap.
			int textWidth = (int) labelPaint.measureText(displayText + "  ");
			labelPaint.setTextSize(iconSize * 0.35f);
			labelPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(unitLabel, (width + textWidth) / 2 + offsetX, offsetY + lineHeight * 0.75f, labelPaint);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(title, (width - textWidth) / 2 + offsetX, offsetY + lineHeight * 0.75f, labelPaint);
		}
		//draw graph
		if ((result == null))
		{
			return;
		}
		{
			float samples[] = {};
			int count = 0;
			switch (type)
			{
				case 1:
					if (animMode == 3)
					{
						barPaint.setARGB((int) (255 * (1f - animProgress)), 200, 209, 35);
					}
					else
					{
						barPaint.setColor(0xffC8D123);
					}
					samples = result.downloadSamples;
					count = result.downloadSampleCount;
					break;
				case 2:
					if (animMode == 3)
					{
						barPaint.setARGB((int) (255 * (1f - animProgress)), 0, 154, 76);
					}
					else
					{
						barPaint.setColor(0xff009A4C);
					}
					samples = result.uploadSamples;
					count = result.uploadSampleCount;
					break;
				default:
					if (animMode == 3)
					{
						barPaint.setARGB((int) (255 * (1f - animProgress)), 242, 144, 29);
					}
					else
					{
						barPaint.setColor(0xfff2901d);
					}
					samples = result.pingSamples;
					count = result.pingSampleCount;
					break;
			}
			// Bars are skipped while the test is waiting (mode 1) or in mode 2, and when there are
			// no samples.
			if ((count > 0) && (animMode != 2) && (animMode != 1))
			{
				if (small)
				{
					// The compact chart starts at 15% of the width, spans 83% of it, and is 16% of
					// the width tall, below 1.45 line heights.
					drawBars(canvas, samples, count, (int) (offsetX + width * 0.15f), (int) (offsetY + lineHeight * 1.45f), (int) (width * 0.83f), (int) (width * 0.16f));
				}
				else
				{
					// The large chart spans the full width and is a quarter of the width tall, one
					// line height below the top.
					drawBars(canvas, samples, count, offsetX, (int) (offsetY + lineHeight * 1.0f), width, (int) (width * 0.25f));
				}
			}
		}
	}

	public float speedToAngle(int val)
	{
		float angle = 0, realAngle = 0;

		for (int i = 1; i < speedBreakpoints.length; i++)
		{
			// The value falls in the first interval whose upper breakpoint exceeds it. For
			// example, 3500 gives ((3500 − 2000) / 3000 + 2) × 26.67, which is about 66.7 degrees.
			if (val < speedBreakpoints[i])
			{
				angle = ((val - speedBreakpoints[i - 1]) / (speedBreakpoints[i] - speedBreakpoints[i - 1]) + (i - 1)) * stepAngle;
				break;
			}
		}
		// Values at or above the last breakpoint pin the needle to the full sweep.
		if (val >= speedBreakpoints[speedBreakpoints.length - 1] || angle > sweepAngle)
		{
			angle = sweepAngle;
		}
		// Adds the start angle. 3500 therefore maps to about −103.3 degrees, and 50000 or more
		// maps to −10.
		realAngle = startAngle + angle;
		return realAngle;
	}

	//--------------------------------------------------------------------------
	public int interpolateValue(float val, int base, float scale, int length)
	{
		float result = 0;
		// Each interval fully passed adds scale, and the interval containing val adds its
		// fraction. For example, 3500 with scale 10 gives 10 + 10 + 5 = 25.
		for (int i = 1; i < speedBreakpoints.length; i++)
		{
			if (val < speedBreakpoints[i])
			{
				result += (val - speedBreakpoints[i - 1]) * scale / (speedBreakpoints[i] - speedBreakpoints[i - 1]);
				break;
			}
			else
			{
				result += scale;
			}
		}
		// Returns length when val is above the last breakpoint or when scale exceeds length.
		if (val > speedBreakpoints[speedBreakpoints.length - 1] || scale > length)
		{
			result = length;
		}
		return (int) result;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public int settingUnits = 0;
	/**
	 * The multiplier is 1 by default, with mega unit labels, and 1000 after setSettingUnits(1);
	 * drawValue multiplies speeds by it.
	 */
	public int unitMultiplier = 1;

	public int getSettingUnits()
	{
		return settingUnits;
	}

	public void setSettingUnits(int settingUnits)
	{
		this.settingUnits = settingUnits;
		// Only a setting of 1 selects kilo units, and any other value falls back to mega. The
		// labels are resolved through getStringResource, so a missing resource shows its name.
		if (this.settingUnits == 1)
		{
			unitMultiplier = 1000;
			unitLabel = getStringResource("units_k");
			unitLabelLong = getStringResource("units_kb");
		}
		else
		{
			unitMultiplier = 1;
			unitLabel = getStringResource("units_m");
			unitLabelLong = getStringResource("units_mb");
		}
	}
}
