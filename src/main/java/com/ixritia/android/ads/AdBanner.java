/*
 * Draws a banner ad: a vertical gradient fills the whole view, and an optional bitmap is centered
 * on top of it. The bitmap is scaled to the ad size held in DeviceidInfo. The constructor first
 * builds a default gray-to-black gradient and then replaces it from the base color, so the base
 * color must be a "#RRGGBB" string. displayAD does the drawing and takes the canvas and the
 * current view size.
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

public class AdBanner extends LinearLayout {

	private GradientDrawable mBaseGradient;
	private Bitmap bannerSrc;

	public AdBanner(Context context, String baseColor, Bitmap bitmapSrc) {
		super(context);
		init();
		setBaseColor(baseColor);
		if (bitmapSrc != null) {
			setBanner(bitmapSrc);
		}
	}

	private void init() {
		mBaseGradient = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				Color.GRAY, Color.BLACK, Color.BLACK, Color.BLACK });
	}

	protected void setFrameColor(String frameColor) {
	}

	protected void setBaseColor(String baseColor) {
		// top of the gradient is the base color blended halfway to white
		String topColor = Function.getFixColor(baseColor, "#FFFFFF");

		int iTopColor = Color.parseColor(topColor);
		int iColor = Color.parseColor(baseColor);

		mBaseGradient = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { iTopColor, iColor, iColor, iColor });
	}

	protected void setBanner(Bitmap bitmapSrc) {
		// The target size comes from DeviceidInfo's static fields, which stay 0 until a
		// DeviceidInfo has been constructed.
		bannerSrc = Function.getResizeBmp(bitmapSrc, bitmapSrc.getWidth(),
				bitmapSrc.getHeight(), DeviceidInfo.getAdViewWidth(),
				DeviceidInfo.getAdViewHeight());
	}

	protected void displayAD(Canvas canvas, int adViewWidth, int adViewHeight) {

		Paint paint = new Paint();
		Rect rectMid = new Rect();
		rectMid.set(0, 0, adViewWidth, adViewHeight);
		mBaseGradient.setBounds(rectMid);
		mBaseGradient.draw(canvas);
		// Centering offsets: a 300x40 bitmap in a 320x48 view lands at (10, 4).
		if (bannerSrc != null)
			canvas.drawBitmap(bannerSrc, (adViewWidth - bannerSrc.getWidth()) / 2,
					(adViewHeight - bannerSrc.getHeight()) / 2, paint);

		super.dispatchDraw(canvas);
	}

}
