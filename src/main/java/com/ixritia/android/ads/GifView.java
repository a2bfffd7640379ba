/*
 * Shows an image decoded on a background thread. GifDecoder is tried first; if it throws or
 * reports a zero size, the stream is decoded again as a single bitmap. onDraw shows a loading
 * label while decoding, then the still bitmap or the current frame, invalidating itself to keep
 * animating. The input comes from the file path first, then a positive resource id, then the given
 * stream.
 */
package com.ixritia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifView extends View {
	private boolean decoding = false;
	private GifDecoder decoder;
	private Bitmap bitmap;

	private InputStream gifInputStream;
	private String filePath;
	
	private int resId;
	private int index;
	private long time;
	private Handler handler = new Handler();

	public GifView(Context context) {
		super(context);
	}
	
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private InputStream getInputStream() {
		if (filePath != null)
			try {
				return new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
			}
		// The setters do not clear one another, so a file path set earlier keeps priority over a
		// later resource id or stream.
		return resId > 0 ? getContext().getResources().openRawResource(resId)
				: gifInputStream;
	}

	public void setGif(String filePath) {
		this.filePath = filePath;
		decode();
	}

	public void setGif(int resId) {
		this.resId = resId;
		decode();
	}

	public void setGif(InputStream inputStream) {
		this.gifInputStream = inputStream;
		decode();
	}

	private int width;
	private int height;

	private void decode() {
		release();
		decoding = true;
		time = System.currentTimeMillis();
		index = 0;
		
		new Thread() { 
			public void run() {
				try {
					GifDecoder decoder = new GifDecoder();
					decoder.read(getInputStream());
					width = decoder.width;
					height = decoder.height;
					// A zero size counts as a failure and sends control to the bitmap fallback.
					if (width == 0 || height == 0) {
						throw new Exception();
					} else {
						GifView.this.decoder = decoder;
					}
				} catch (Throwable e) {
					try {
						// 如果解码失败，那么尝试调用普通方法
						Bitmap bitmap = BitmapFactory.decodeStream(getInputStream());
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						GifView.this.bitmap = bitmap;
					} catch (Exception e1) {
					}
				} finally {
					// 修改LayoutParams
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the handler's thread, the one that created the view, where
							// layout params may be changed; the view takes the decoded size.
							setLayoutParams(new LinearLayout.LayoutParams(width, height));
						}
					});
					// postInvalidate, unlike invalidate, may be called from this worker thread.
					postInvalidate();
					decoding = false;
				}
			}
		}.start();
	}

	/**
	 * 释放内存。
	 */
	public void release() {
		decoder = null;
		bitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Redraws repeatedly while decoding, so the label stays until the worker finishes.
		if (decoding) {
			Paint paint = new Paint();
			paint.setColor(Color.rgb(180, 150, 150));
			canvas.drawText("Loading ...", 20, 30, paint);
			invalidate();
		} else if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		} else if (decoder != null) {
			Bitmap bitmap = null;
			long now = System.currentTimeMillis();
			// Advances at most one frame per draw: it adds that frame's delay to time and wraps to
			// frame 0 after the last frame. With 100 ms delays, time at 0 and now at 250, index
			// moves to 1 and time to 100.
			if (time + decoder.getDelay(index) < now) {
				time += decoder.getDelay(index);
				index++;
				if (index >= decoder.getFrameCount())
					index = 0;
			}
			bitmap = decoder.getFrame(index);
			if (bitmap != null)
				canvas.drawBitmap(bitmap, 0, 0, null);
			invalidate();
		}
	}

}
