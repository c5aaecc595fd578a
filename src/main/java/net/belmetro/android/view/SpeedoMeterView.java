/*
 * Draws the live speed-test screen: a row of three phase tiles at the top, a six-segment ring with
 * seven speed labels and a needle, a value box under the ring's centre, and a bar for bytes
 * transferred. Each frame maps result.phase to a state (ping 0, down 1, up 2, fin 99). When that
 * state changes and animation is on, the previous phase's value box slides out over animDuration;
 * the progress is kept in fields between frames. In the "fin" state the ring, labels and needle
 * are skipped. Icons are loaded on the first draw.
 */
package net.belmetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class SpeedoMeterView extends SpeedGaugeView {
	float ringScale = 1;

	public SpeedoMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void updateDiameter() {
		// The diameter is capped so the height is at least 0.6 of it; at 1000x500, 500 / 0.6 gives
		// 833.
		diameter = viewWidth;

		if (diameter > viewHeight / 0.6f)
			diameter = (int) (viewHeight / 0.6f);
	}

	float progress = 0;
	int currentState = 0, targetState = -1;
	long frameTime = 0;
	Path needlePath = new Path();



	public void drawNeedle(Canvas canvas, int centerX, int centerY, int radius, int needleValue) {
	    float pivotRadius = radius*0.12f;
		int[] xs = new int[10];
		int[] ys = new int[10];

		needlePath.reset();
		// needleValue / 8 is integer division, so the fraction is dropped before the angle is
		// computed.
		float angle = speedToAngle(needleValue / 8);
		// The needle is a triangle: two base points at half the radius, 3 degrees either side of
		// the angle, and a tip at 0.95 of the radius.
		xs[0] = (int) Math.round(centerX + Math.cos(Math.toRadians(angle + 3)) * radius * 0.5f);
		ys[0] = (int) Math.round(centerY + Math.sin(Math.toRadians(angle + 3)) * radius * 0.5f);
		xs[1] = (int) Math.round(centerX + Math.cos(Math.toRadians(angle - 3)) * radius * 0.5f);
		ys[1] = (int) Math.round(centerY + Math.sin(Math.toRadians(angle - 3)) * radius * 0.5f);
		xs[2] = (int) Math.round(centerX + Math.cos(Math.toRadians(angle)) * radius * 0.95 );
		ys[2] = (int) Math.round(centerY + Math.sin(Math.toRadians(angle)) * radius * 0.95 );

		needlePath.moveTo(xs[0], ys[0]);
		needlePath.lineTo(xs[1], ys[1]);
		needlePath.lineTo(xs[2], ys[2]);

		rect = new RectF(centerX-pivotRadius, centerY-pivotRadius, centerX+pivotRadius, centerY+pivotRadius);
		canvas.drawPath(needlePath, fillPaint);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(!iconsLoaded) {
			iconsLoaded = true;
			loadIcons();
		}

		barPaint.setColor(Color.WHITE);
		barPaint.setStrokeWidth(1);
		titlePaint.setColor(Color.LTGRAY);

		ringScale = viewWidth * 0.005f;

		int dSize;
		// The gauge size is limited by the width when the view is relatively tall, otherwise by
		// the height / 0.6, then scaled to 90%; at 1000x500 the ratio 0.5 gives 500 / 0.6 * 0.9 =
		// 750.
		if((float)viewHeight/viewWidth>0.6f){
			dSize = (int)(viewWidth * 0.9f); 
		}else{
			dSize = (int)(viewHeight/0.6f * 0.9f);
		}
		
		int headerHeight = Math.round(viewHeight*0.25f);
		int centerX = viewWidth / 2, centerY = viewHeight / 2;
		
		float textSpacing = dSize * 0.45f;
		// startX is half the gauge size and serves as the ring's outer radius around the centre.
		int startX = (int) (dSize * 0.50f);

		int iconWidth = (viewWidth - textPadding * 2) / 3;
		int iconOffset = Math.round(iconWidth * 0.09f);
		int iconHeight = (int) (1.75f * textSize);
		int textWidth = (int) (iconHeight * 1.25f);
		// vertical offset of the gauge below the phase selector row
		int startY = (int) (textWidth * 0.75f + textWidth * 0.5f + iconWidth * 0.16f);

		// Half of what remains when three textPaddings and the tile height are taken from 0.65 of
		// startX; this is negative when the tiles are taller.
		int selectY = (int)(((int) (startX * 0.65f) - (
				textPadding*2+
				textPadding + textWidth * 0.75f + textWidth * 0.5f
				+ iconWidth * 0.16f))/2f);

		// Reset every frame, so a null result or an unknown phase gives -1, which suppresses the
		// centre value box.
		targetState = -1;
		if(result!=null) {
			if(result.phase.equals("ping"))
				targetState = 0;
			else if(result.phase.equals("down"))
				targetState = 1;
			else if(result.phase.equals("up"))
				targetState = 2;
			else if(result.phase.equals("fin"))
				targetState = 99;


			if(animEnabled) {
				// An animation starts only on a state change while none is running, and it stamps
				// its start time.
				if (currentState != targetState && running == false) {
					animStart = System.currentTimeMillis();
					running = true;
				}

				//run animation ONLY, if currentState != targetState or running==true
				if(running) {

					frameTime = System.currentTimeMillis();
					// Once animDuration has passed, currentState catches up to the target and the
					// inner running check below stops the slide from being drawn.
					if (frameTime - animStart > animDuration) {
						currentState = targetState;
						running = false;
						animStart = 0;
					}
					progress = (float) (frameTime - animStart) / animDuration;

					if (running) {
						int valueX = 0;
						int valueY = 0;
						if (currentState == 0) { //transfer phase 0 == ping
							// The ping box slides left and the upload box slides right, scaled by
							// the aspect ratio; the download box only rises. Every box rises by
							// progress * 0.8 * textSpacing, which is 135 px at progress 0.5 with
							// textSpacing 337.5.
							valueX = -(int) (progress * textSpacing * 0.8f * ((float) viewWidth / viewHeight));
						} else if (currentState == 2) {
							valueX = (int) (progress * textSpacing * 0.8f * ((float) viewWidth / viewHeight));
						}

						valueX = centerX - (int) (textSpacing * 0.35f) + valueX;
						valueY = centerY - (int) (textSpacing * 0.2f) + (startY) - (int) (progress * textSpacing * 0.8f);

						int valueWidth = (int) (textSpacing * 0.7f);
						int valueHeight = (int) (textSpacing * 0.4f);
                        drawValue(canvas, valueX, valueY, valueWidth, valueHeight, currentState, false, 3, progress);
					}
				}
			}
		}

		if (targetState != 99) {
			bgPath.setFillType(Path.FillType.EVEN_ODD);
			// Outer bound of the ring, inset 15 units of ringScale on each side. The inner bound is
			// inset 18 + i, so segment i is (3 + i) * ringScale thick. With viewWidth 1000, ringScale is
			// 5 and thickness grows from 15 px to 40 px.
			rect = new RectF(centerX - startX + (int) (ringScale * 15),
					centerY - startX + (startY) + (int) (ringScale * 15),
					centerX + startX - (int) (ringScale * 15),
					centerY + startX + (startY) - (int) (ringScale * 15));

			// Each band is the outer arc forward, then the inner arc backward to close it;
			// trimming tickLength from both ends leaves a gap of 2 * tickLength between
			// neighbours.
			for (int i = 0; i < 6; i++) {
				innerRect = new RectF(centerX - startX +  (int) (ringScale * (i + 18)),
						centerY - startX + (startY) + (int) (ringScale * (i + 18)),
						centerX + startX -  (int) (ringScale * (i + 18)),
						centerY + startX + (startY) -  (int) (ringScale * (i + 18)));

				bgPath.reset();
				bgPath.arcTo(rect, startAngle + i * stepAngle + tickLength, stepAngle - tickLength * 2, false);

				// centerX is 0 only when viewWidth is below 2; the ring rect's centre is then used
				// for the labels and the needle.
				if (centerX == 0) {
					centerX = (int) rect.centerX();
					centerY = (int) rect.centerY();
				}
				bgPath.arcTo(innerRect, startAngle + (i + 1) * stepAngle - tickLength, -(stepAngle - tickLength * 2), false);

				canvas.drawPath(bgPath, fillPaints[i]);
				canvas.drawPath(bgPath, strokePaints[i]);
			}

			labelPaint.setTextSize(textSize * (3+1f) / 4);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setColor(Color.WHITE);
			// Seven labels sit on the boundaries of the six segments. The extra 180 degrees
			// offsets the subtracted cos and sin terms, and the cast applies to the breakpoint
			// alone, before the multiplication.
			for (int i = 0; i <= 6; i++) {
				canvas.drawText(String.valueOf( (int) speedBreakpoints[i] * unitMultiplier/1000),
						(int) (centerX - (textSpacing * Math.cos(Math
								.toRadians(startAngle + 180 + (i) * stepAngle
										+ tickLength)))),
						(int) (centerY - (textSpacing * Math.sin(Math
								.toRadians(startAngle + 180 + (i) * stepAngle
										+ tickLength)))) + (startY), labelPaint);

			}
			// A negative value hides the needle.
			if(value >= 0)
				drawNeedle(canvas,
						centerX, centerY+(startY),
						(int) (textSpacing * 0.95f), value);

		}//endif

		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setColor(Color.WHITE);


		if(result!=null) {
			labelPaint.setColor(Color.WHITE);
			int valueX = centerX - (int) (textSpacing * 0.35f);
            int valueY = centerY - (int) (textSpacing * 0.2f) + startY;

            int valueWidth = (int) (textSpacing * 0.7f);
            int valueHeight = (int) (textSpacing * 0.4f);
            int valueBottom = valueY + valueHeight;

            // This static box shows the target phase, while the animated box above shows the phase
            // being left.
            if(targetState >= 0 && targetState != 99)
                drawValue(canvas, valueX, valueY, valueWidth, valueHeight, targetState, false, 0, 0);

			// Only the tile of the current phase gets 1 as drawValue's third-to-last argument; the
			// others get 0.
			for (int i = 0; i < 3; i++) {
				if(targetState==i)
					drawValue(canvas, textPadding + iconWidth * i + (iconOffset), textPadding + selectY, iconWidth
						- (iconOffset * 2), (int) (textWidth * 0.75f + textWidth * 0.5f + iconWidth
						* 0.16f), i, true, 1, 0);
				else
					drawValue(canvas, textPadding + iconWidth * i + (iconOffset), textPadding + selectY, iconWidth
							- (iconOffset * 2), (int) (textWidth * 0.75f + textWidth * 0.5f + iconWidth
							* 0.16f), i, true, 0, 0);

			}
			
			int percentage = result.getProgressPercent();
			int transferedPadding = (int) (viewWidth * 0.23f),
				trackWidth = (int) (viewWidth * 0.54f),
				transferedYMargin = (int) (viewHeight * 0.036f),
				roundCorner = (int) (viewHeight * 0.018f);
			int maxYPos = (int) (viewHeight - transferedYMargin * 1.2f);

			labelPaint.setTextSize(textSize * (3+1f) / 4);
			// The bar is placed halfway between the value box bottom and the view bottom, plus one
			// text size, then clamped so it stays above viewHeight minus 1.2 bar heights.
			int yPos = (viewHeight-valueBottom)/2 + valueBottom + (int)labelPaint.getTextSize();

			if(yPos > maxYPos)
				yPos = maxYPos;

			titlePaint.setColor(0x44FFFFFF);
			titlePaint.setStrokeWidth(1);
			rect = new RectF(transferedPadding,
					yPos,
					viewWidth - transferedPadding, yPos
					+ (transferedYMargin));
			canvas.drawRoundRect(rect, roundCorner, roundCorner, titlePaint);

			// The track spans 0.23 to 0.77 of viewWidth, matching trackWidth. At 50% on a width of
			// 1000, the fill runs from 232 to 500, inset 2 px.
			if(percentage >0){
				titlePaint.setColor(0xFF38B349);
				rect = new RectF(transferedPadding + 2,
						yPos + 2,
						transferedPadding + 2
								+ (int) (percentage / 100f * trackWidth) - 2,
						yPos + (transferedYMargin) - 2);
				canvas.drawRoundRect(rect, roundCorner, roundCorner, titlePaint);
			}

            labelPaint.setTextAlign(Paint.Align.CENTER);

            labelPaint.setColor(Color.WHITE);
            // Bytes divided by 1,000,000 give MB; the label sits half a text size above the bar.
            canvas.drawText(
                    getStringResource("result_result_transfered_txt")
                            + ": "
                            + formatValue(
                                    result.getProgressBytes()
											/ 1000000f, 3)
                            + " MB", viewWidth/2, yPos - (int)(labelPaint.getTextSize()/2), labelPaint);


		}
	}

}
