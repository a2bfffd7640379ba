/*
 * Draws a standard text ad: a gradient background, an optional square icon at the left, an
 * optional logo bitmap centered, and up to two rows of text beside the icon. setText splits the
 * text into rows by display width and stores the row count that displayAD switches on. Icon and
 * text sizes scale from a 320-pixel reference width by DeviceidInfo's ad width, so a DeviceidInfo
 * must exist before this view is built.
 */
package com.ixritia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.widget.LinearLayout;

public class AdStandard extends LinearLayout {

	private int textRows;
	private GradientDrawable mBaseGradient;
	private Paint textPaint;
	private String adTextRow1;
	private String adTextRow2;
	private Bitmap iconSrc;
	private Bitmap logoSrc;

	public AdStandard(Context context, String baseColor,
			Bitmap bitmapSrc, String adText,
			String textColor, Bitmap logoBitmap) {
		super(context);
		init();
		setBaseColor(baseColor);
		if (bitmapSrc != null) {
			setIcon(bitmapSrc);
		}
		setLogo();
		setText(adText);
		setTextColor(textColor);

		if (logoBitmap != null) {
			setLogo(logoBitmap);
		}
	}

	private void init() {

		mBaseGradient = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				Color.GRAY, Color.BLACK, Color.BLACK, Color.BLACK });
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textRows = 1;
	}

	protected void setFrameColor(String color) {
	}

	protected void setBaseColor(String color) {
		// top of the gradient is the base color blended halfway to white
		String topColor = Function.getFixColor(color, "#FFFFFF");

		int iTopColor = Color.parseColor(topColor);
		int iColor = Color.parseColor(color);

		// The four stops are evenly spaced, so the lighter top color fades into the base color
		// over the top third and the rest is solid.
		mBaseGradient = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { iTopColor, iColor, iColor, iColor });
	}

	protected void setTextColor(String color) {
		textPaint.setColor(Color.parseColor(color));
	}

	protected void setIcon(Bitmap Src) {
		// A 480-pixel-wide ad view gives 480 * 38 / 320 = 57-pixel icons.
		int iconSize = DeviceidInfo.getAdViewWidth()
				* Cons.ADTYPE_STD_ICON_WIDTH / Cons.AD_VIEW_WIDTH;
		iconSrc = Function.getResizeBmp(Src, Src.getWidth(), Src.getHeight(),
				iconSize, iconSize);
	}

	protected void setLogo(Bitmap bitmapSrc) {
		logoSrc = Function.getResizeBmp(bitmapSrc, bitmapSrc.getWidth(),
				bitmapSrc.getHeight(), DeviceidInfo.getAdViewWidth(),
				DeviceidInfo.getAdViewHeight());
	}

	protected void setLogo() {
	}

	protected void setText(String Src) {
		// Concatenating with "" turns a null argument into the text "null" instead of failing.
		String adText = "" + Src;
		adTextRow1 = "";
		adTextRow2 = "";

		// Width is counted with half-width characters as 1 and others as 2. Fifty half-width
		// characters measure 50 > 36, so row 1 takes the first 36; since 50 <= 72, row 2 takes the
		// remaining 14 and textRows is 2. Text over 72 units gets a second row of at most 36
		// units, and the rest is not drawn.
		if (Function.getByteLength(adText) > Cons.ADTYPE_STD_TEXT_ROWSIZE) {
			adTextRow1 = Function.split(adText, 0, Cons.ADTYPE_STD_TEXT_ROWSIZE);
			if (Function.getByteLength(adText) > Cons.ADTYPE_STD_TEXT_MAXSIZE) {
				// Row 1's character count is a valid start index because split only returns whole
				// characters.
				adTextRow2 = Function.split(adText, adTextRow1.length(),
						Cons.ADTYPE_STD_TEXT_ROWSIZE);
				textRows = 3;
			} else {
				adTextRow2 = Function.split(adText, adTextRow1.length(),
						Function.getByteLength(adText));
				textRows = 2;
			}
		} else {
			adTextRow1 = adText;
			textRows = 1;
		}
	}

	protected void displayAD(Canvas canvas, int adViewWidth, int adViewHeight) {
		int textSize = (DeviceidInfo.getAdViewWidth() * 13) / Cons.AD_VIEW_WIDTH;

		int iconSize = DeviceidInfo.getAdViewWidth()
				* Cons.ADTYPE_STD_ICON_WIDTH / Cons.AD_VIEW_WIDTH;
		Paint paint = new Paint();
		Rect rectMid = new Rect();
		rectMid.set(0, 0, adViewWidth, adViewHeight);
		mBaseGradient.setBounds(rectMid);
		mBaseGradient.draw(canvas);

		// The icon is vertically centered, and its left margin equals its top margin, (h - icon) /
		// 2.
		if (iconSrc != null)
			canvas.drawBitmap(iconSrc, (adViewHeight - iconSize) / 2,
					(adViewHeight - iconSize) / 2, paint);

		if (logoSrc != null)
			canvas.drawBitmap(logoSrc, (adViewWidth - logoSrc.getWidth()) / 2,
					(adViewHeight - logoSrc.getHeight()) / 2, paint);

		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		switch (textRows) {
		case 1:
			// Text starts just past the icon's right edge, (h + icon) / 2, plus the padding; at a
			// height of 48 a single row's baseline is 28.
			canvas.drawText(adTextRow1, (adViewHeight + iconSize) / 2 + Cons.ADTYPE_STD_PADDING,
					adViewHeight * 7 / 12, textPaint);
			break;
		case 2:
			// At a height of 48 the two baselines are 22 and 38.
			canvas.drawText(adTextRow1, (adViewHeight + iconSize) / 2 + Cons.ADTYPE_STD_PADDING,
					adViewHeight * 11 / 24, textPaint);
			canvas.drawText(adTextRow2, (adViewHeight + iconSize) / 2 + Cons.ADTYPE_STD_PADDING,
					adViewHeight * 19 / 24, textPaint);
			break;
		// textRows 3 lands here and draws the same two rows as case 2.
		default:
			canvas.drawText(adTextRow1, (adViewHeight + iconSize) / 2 + Cons.ADTYPE_STD_PADDING,
					adViewHeight * 11 / 24, textPaint);
			canvas.drawText(adTextRow2, (adViewHeight + iconSize) / 2 + Cons.ADTYPE_STD_PADDING,
					adViewHeight * 19 / 24, textPaint);
			break;
		}

		super.dispatchDraw(canvas);
	}

}
