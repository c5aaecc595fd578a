/*
 * Draws one row of a saved speed-test result: a translucent rounded background, the start date and
 * time stacked in the left column, then download, upload and ping values with their unit captions
 * in three more columns. Callers must call setSpeedResult before the row is drawn, since onDraw
 * reads the result without a null check. setHighlighted only changes the background's alpha.
 */
package net.belmetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belmetro.android.model.SpeedResult;

public class ResultRowView extends SpeedGaugeView {
	private SpeedResult speedResult;

	private int padding = 15;
	private int margin = 8;
	private RectF bounds = new RectF();
	int tick = 0;
	final int colorFirst = 0xFFBADC21, colorSecond = 0xFF67A201;
	final int colorThird = 0xFFE8886D, colorFourth = 0xFFD1461F;
	final int colorFifth = 0xFF3FA2AF, colorSixth = 0xFF2482A8;
	boolean highlighted = false;

	public ResultRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public SpeedResult getSpeedResult() {
		return speedResult;
	}

	public void setSpeedResult(SpeedResult speedResult) {
		this.speedResult = speedResult;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		barPaint.setColor(Color.GRAY);
		barPaint.setStrokeWidth(1);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setTextSize(15);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(18);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		
		// Padding follows the text size, so with textSize 40 it is 14 and the usable width is
		// viewWidth minus 28.
		padding = (int)(textSize*0.35f);
		int width = viewWidth - padding * 2;
		int height = viewHeight - padding * 2;
				
		// A highlighted row gets alpha 0x11, lower than the normal 0x22, so its background is
		// fainter.
		if(highlighted)
			barPaint.setColor(0x1105C9D7);
		else
			barPaint.setColor(0x2205C9D7);
		
		barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The inset is margin + 2 on the left and top but margin * 2 on the right and bottom; with
		// margin 8 that is 10 and 16.
		canvas.drawRoundRect(new RectF(margin + 2, margin + 2,
				getWidth() - margin * 2, getHeight() - margin * 2), 6, 6,
				barPaint);

		barPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		// top text
		labelPaint.setTextSize((int)(textSize*1.1f));
		// textMargin vertically centres one line. The date is then drawn half a text size below it
		// and the time 1.5 text sizes below, so the two lines are exactly one text size apart.
		int textMargin = (int) ((height - labelPaint.getTextSize()) / 2f);
		// Start seconds are converted to the milliseconds that Date expects; the 1000L literal
		// keeps the product in long arithmetic.
		Date date = new Date(speedResult.getStartSeconds() * 1000L);
		// With centred text, 0.14, 0.375, 0.625 and 0.875 of width are the column centres; "kk"
		// prints the hour of day as 1 to 24.
		canvas.drawText(new SimpleDateFormat("dd.MM.").format(date), padding + (int)(width * 0.14), textMargin
				+ (int) (labelPaint.getTextSize() / 2), labelPaint);
		canvas.drawText(new SimpleDateFormat("kk:mm").format(date), padding + (int)(width * 0.14), textMargin
				+ (int) (labelPaint.getTextSize() / 2 * 3), labelPaint);

		// A new baseline, slightly below the centre line, for the values; each caption goes one
		// small text size below it.
		textMargin = (int) ((height + labelPaint.getTextSize()) / 2f) - (int)(labelPaint.getTextSize()*0.2f); 

		labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		labelPaint.setTextSize((int)(textSize*1.3f)); 
		// Speeds are scaled by unitMultiplier / 1000 before formatting.
		canvas.drawText(formatValue(speedResult.getDownloadSpeed() * unitMultiplier / 1000f, 3), padding
				+ (int)(width * 0.375), textMargin-4, labelPaint);
		labelPaint.setTextSize((int)(textSize*0.85f)); 
		canvas.drawText("(" + unitLabel + ")", padding + (int)(width * 0.375),
				(int) (labelPaint.getTextSize() * 1.0f) + textMargin, labelPaint);

		labelPaint.setTextSize((int)(textSize*1.3f));
		canvas.drawText(formatValue(speedResult.getUploadSpeed() * unitMultiplier / 1000f, 3), padding + (int)(width * 0.625),
				textMargin-4, labelPaint);
		labelPaint.setTextSize((int)(textSize*0.85f)); 
		canvas.drawText("(" + unitLabel + ")", padding + (int)(width * 0.625),
				(int) (labelPaint.getTextSize() * 1.08f) + textMargin, labelPaint);

		labelPaint.setTextSize((int)(textSize*1.3f)); 
		// Ping is shown unscaled, with a fixed "(ms)" caption.
		canvas.drawText(formatValue(speedResult.getPing(), 2), padding + (int)(width * 0.875),
				textMargin-4, labelPaint);
		labelPaint.setTextSize((int)(textSize*0.85f)); 
		canvas.drawText("(ms)", padding + (int)(width * 0.875),
				textMargin + (int) (labelPaint.getTextSize() * 1.0f), labelPaint);
	}

}
