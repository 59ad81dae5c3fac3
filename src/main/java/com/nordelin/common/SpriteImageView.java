/*
 * Animates a horizontal sprite sheet of equal-width frames: setImageBitmap sizes one frame's
 * source and destination rectangles, a SpriteThread steps the source rectangle across the sheet at
 * a fixed interval and requests redraws, and onDraw paints the current frame with the configured
 * alpha. setSpriteSheetConfig must run before a non-null bitmap arrives, since init divides by
 * frameCount and a zero count throws.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SpriteImageView extends View {

	Bitmap spriteSheet = null;
	Rect src = new Rect();
	Rect dst = new Rect();

	int x;
	int y;

	int frameWidth, frameHeight;

	int frameCount;
	int interval;
	int alpha;

	/**
	 * go and spriteThread are volatile because the animation thread rereads them after each pass
	 * while the UI thread changes them.
	 */
	volatile boolean go;

	volatile SpriteThread spriteThread;

	// This is the constructor used by inflation. You'll use this version any
	// time that your View is in a Layout (almost all the time!)
	public SpriteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// This is the constructor used when instantiating a View directly.
	public SpriteImageView(Context context) {
		super(context);
	}

	public void setSpriteSheetConfig(int frameCount, int interval, int alpha) {

		this.frameCount = frameCount;
		this.interval = interval;
		this.alpha = alpha;

	}

	public void setImageBitmap(Bitmap bm) {

		this.spriteSheet = bm;
		if (bm != null) {
			init();
		}
		this.postInvalidate();

	}

	private void init() {

		// Example: a 300-pixel-wide sheet with frameCount 4 gives 75-pixel frames, each as tall as
		// the whole sheet.
		frameWidth = spriteSheet.getWidth() / frameCount;
		frameHeight = spriteSheet.getHeight();

		src.left = 0;
		src.right = frameWidth;
		src.top = 0;
		src.bottom = frameHeight;

		dst.left = 0;
		dst.right = frameWidth;
		dst.top = 0;
		dst.bottom = frameHeight;

	}

	public void hide() {
		stopAnimation();
		setVisibility(INVISIBLE);
	}

	public void show() {
		setVisibility(VISIBLE);
		startAnimation();
	}

	public void startAnimation() {

		if (!go) {

			go = true;

			spriteThread = new SpriteThread();
			spriteThread.start();
		}
	}

	public void stopAnimation() {

		// Clearing spriteThread also retires the running thread, but only after it finishes its
		// current pass over all frames.
		go = false;
		spriteThread = null;

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (spriteSheet != null) {
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			canvas.drawBitmap(spriteSheet, src, dst, paint);
		}
	}

	public class SpriteThread extends Thread {

		int screenWidth;
		int screenHeight;

		@Override
		public void run() {

			screenWidth = SpriteImageView.this.getWidth();
			screenHeight = SpriteImageView.this.getHeight();

			// A thread replaced by a later startAnimation ends after its pass.
			while (go && spriteThread == this) {

				for (int i = 0; i < frameCount; i++) {

					// Frame i spans columns i*frameWidth to (i+1)*frameWidth; with 75-pixel
					// frames, frame 2 spans 150 to 225.
					src.left = (i * frameWidth);
					src.right = src.left + frameWidth;

					dst.left = x;
					dst.top = 0;
					dst.right = dst.left + frameWidth;
					dst.bottom = frameHeight;

					// postInvalidate is needed because this runs off the UI thread; onDraw then
					// paints the frame just selected.
					postInvalidate();

					try {
						sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			}
		}
	}

}
