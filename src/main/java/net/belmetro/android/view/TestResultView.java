/*
 * Draws a finished test summary: three result tiles at the top, a six-colour scale labelled slow
 * and fast, and two pill callouts with pointer triangles, download above the scale and upload
 * below. Each pill is centred on the x that interpolateValue returns for its speed, widened to fit
 * its text, and clamped inside textPadding. Nothing is drawn without a result, and the icons are
 * loaded on the first draw before icons[] is read.
 */
package net.belmetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class TestResultView extends SpeedGaugeView {

	public TestResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(!iconsLoaded) {
			iconsLoaded = true;
			loadIcons();
		}

		if(result != null) {
			barPaint.setColor(Color.WHITE);
			barPaint.setStrokeWidth(1);
			titlePaint.setColor(Color.LTGRAY);

			// width is a third of the inner width, used for the tiles; height is a third of the
			// inner height, used as a vertical offset for the scale.
			int width = (viewWidth - textPadding * 2) / 3;
			int height = (viewHeight - textPadding * 2) / 3;
			int iconOffset = Math.round(width * 0.09f);
			int iconHeight = (int)(1.75f * textSize);
			int textWidth = (int)(iconHeight * 1.25f);

			int roundCorner = (int)(viewHeight * 0.018f);

			labelPaint.setTextAlign(Paint.Align.RIGHT);
			labelPaint.setColor(Color.WHITE);

			if (result != null) {
				labelPaint.setColor(Color.WHITE);
				for (int i = 0; i < 3; i++) {
					drawValue(canvas, textPadding + width * i
							+ (iconOffset), (int) (textPadding*1.15f), width
							- (iconOffset * 2), (int) (textWidth
							* 0.75f + textWidth * 0.5f + width * 0.16f), i, true, 0, 0);

				}
			}

			int top = (int)(viewHeight/2 * 0.5f);
			int scaleHeight = (int)(viewHeight/2 *0.2f);
			// The division is integer arithmetic, so markerWidth is truncated; with viewWidth 1000
			// and textPadding 20 it is 960 / 6 = 160, and markerPadding is 8.
			float markerWidth = (viewWidth - textPadding*2)/6;
			float markerPadding = (int)(markerWidth * 0.05f);
			int pillHeight = (int)(viewWidth * 0.1f),
					connectorSize = (int)(viewWidth * 0.02f);
			// The pill is never shorter than the icon.
			if (pillHeight < icons[0].getHeight())
				pillHeight = icons[0].getHeight();


			// Each colour bar is markerWidth less markerPadding on both sides, so 144 px wide in
			// the example above.
			for (int i = 0; i < 6; i++) {
				canvas.drawRect(
						new RectF(
								textPadding + (int)(markerWidth*i + markerPadding), 
								textPadding + top + height, 
								textPadding + (int)(markerWidth*(i+1) - markerPadding), 
										textPadding + top + scaleHeight + height),
				 		fillPaints[i]);

			}
			labelPaint.setTextSize(textSize * 0.9f);
			labelPaint.setColor(Color.WHITE);
			labelPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(getStringResource("test_slow"), textPadding + (int)markerPadding + textPadding, textPadding + top + scaleHeight + height -
							(int)(labelPaint.getTextSize() * 0.5f  ), labelPaint);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(getStringResource("test_fast"), viewWidth - (int)(textPadding + markerPadding)-textPadding, textPadding + top + scaleHeight + height -
					(int)(labelPaint.getTextSize() * 0.5f  ), labelPaint);

			labelPaint.setTextSize(textSize * 1.05f);
			labelPaint.setColor(Color.BLACK);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			titlePaint.setColor(Color.WHITE);
			titlePaint.setStrokeWidth(1);
			displayText = getStringResource("test_down").toUpperCase();
				// The speed is scaled by unitMultiplier / 8 / 1000. Values below 0.05 pass 5
				// instead of 3 to formatValue, and a speed of zero or less shows only the label.
				if(result.getDownloadSpeed() > 0)
					if (result.getDownloadSpeed() * unitMultiplier / 8f / 1000f < 0.05)
						displayText += " " + formatValue(result.getDownloadSpeed() * unitMultiplier / 8f / 1000f, 5) + " "+unitLabelLong+"/s";
					else
						displayText += " " + formatValue(result.getDownloadSpeed() * unitMultiplier / 8f / 1000f, 3) + " "+unitLabelLong+"/s";


			int pillWidth = (viewWidth -textPadding*2)/6;
			// peak is reused as a scratch value: text width plus icon width. The pill is 1.2 times
			// that, but never less than a sixth of the inner width; 300 + 60 gives 432.
			peak = (int)(labelPaint.measureText(displayText)) +
					icons[0].getWidth();
			if(pillWidth < (int)(peak * 1.2f)){
				pillWidth = (int)(peak*1.2f);
			}

			int markerX = interpolateValue(result.getDownloadSpeed(),
					textPadding, markerWidth, viewWidth-textPadding);
			// The pill is centred on the marker, then clamped; markerX 100 with pillWidth 432
			// gives -116, which becomes textPadding.
			int pillLeft = markerX-pillWidth/2;

			if(pillLeft < textPadding)
				pillLeft = textPadding;
			else if(pillLeft+pillWidth > viewWidth-textPadding){
				pillLeft = viewWidth-textPadding-pillWidth;
			}

			// download pill sits above the color scale
			int pillTop = textPadding + top - (connectorSize + pillHeight) + height;
			rect = new RectF(
					pillLeft,
					pillTop,
					pillLeft + pillWidth,
					pillTop + pillHeight);
			canvas.drawRoundRect(rect, roundCorner, roundCorner, titlePaint);

			arcPath.reset();
			// The pointer triangle hangs 1.25 connector sizes below the pill and stays centred on
			// markerX even when the pill is clamped.
			arcPath.moveTo(markerX-connectorSize,
					pillTop + pillHeight);
			arcPath.lineTo(markerX+connectorSize,
					pillTop + pillHeight);
			arcPath.lineTo(markerX,
					pillTop + pillHeight
							+ (int)(connectorSize*1.25f));

			canvas.drawPath(arcPath, titlePaint);

			// Text is centred in the part of the pill right of the icon, at the midpoint of the
			// icon width and pillWidth.
			canvas.drawText(displayText,
					(int)((pillWidth + icons[0].getWidth()) * 0.5f)+ pillLeft,
					(int)((pillHeight + labelPaint.getTextSize()) * 0.48f) + pillTop, labelPaint);

			// draw icon
			bitmapPaint.setAlpha(255);
			// peak now holds the icon inset: half the pill's spare height, used both left and top.
			peak = (int) ((pillHeight - icons[0].getHeight()) / 2f);
			canvas.drawBitmap(icons[1], pillLeft +
							peak,
					peak + pillTop,
					bitmapPaint);

			// Upload uses the same text, width and clamping steps as download.
			displayText = getStringResource("test_up").toUpperCase();
			if(result.getUploadSpeed() > 0)
				if (result.getUploadSpeed() * unitMultiplier / 8f / 1000f < 0.05)
					displayText += " " + formatValue(result.getUploadSpeed() * unitMultiplier / 8f / 1000f, 5)
							+ " "+unitLabelLong+"/s";
				else
					displayText += " " + formatValue(result.getUploadSpeed() * unitMultiplier / 8f / 1000f, 3)
							+ " "+unitLabelLong+"/s";

			pillWidth = (viewWidth -textPadding*2)/6;
			peak = (int)(labelPaint.measureText(displayText)) +
					icons[0].getWidth();
			if(pillWidth < (int)(peak * 1.2f)){
				pillWidth = (int)(peak*1.2f);
			}

			markerX = interpolateValue(result.getUploadSpeed(),
					textPadding, markerWidth, viewWidth-textPadding);
			pillLeft = markerX-pillWidth/2;

			if(pillLeft < textPadding)
				pillLeft = textPadding;
			else if(pillLeft+pillWidth > viewWidth-textPadding){
				pillLeft = viewWidth-textPadding-pillWidth;
			}

			// upload pill sits below the color scale
			pillTop = textPadding + top + connectorSize + scaleHeight + height;
			rect = new RectF(
					pillLeft,
					pillTop,
					pillLeft+pillWidth,
					pillTop + pillHeight);
			canvas.drawRoundRect(rect, roundCorner, roundCorner, titlePaint);

			arcPath.reset();
			// Here the triangle points upward from the pill's top edge into the gap below the
			// scale.
			arcPath.moveTo(markerX-connectorSize,
					pillTop);
			arcPath.lineTo(markerX+connectorSize,
					pillTop);
			arcPath.lineTo(markerX,
					pillTop
							-(int)(connectorSize*1.25f));

			canvas.drawPath(arcPath, titlePaint);

			canvas.drawText(displayText,
					(int)((pillWidth + icons[0].getWidth()) * 0.5f)+ pillLeft,
					(int)((pillHeight + labelPaint.getTextSize()) * 0.48f) + pillTop, labelPaint);

			// draw icon
			bitmapPaint.setAlpha(255);
			peak = (int) ((pillHeight - icons[0].getHeight()) / 2f);
			canvas.drawBitmap(icons[2], pillLeft +
							peak,
					peak + pillTop,
					bitmapPaint);
		}
	}

}
