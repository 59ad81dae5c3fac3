/*
 * Downloads the image at the single URL parameter on a background thread, shrinks it to three
 * quarters of its size, and hands it to a SpriteImageView on the UI thread; any exception yields
 * null, which the view stores without recomputing its frames.
 */
package com.nordelin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class SpriteImageLoader extends AsyncTask<String, Void, Bitmap> {

	private SpriteImageView mSpriteImageView;

	public SpriteImageLoader(SpriteImageView spriteImageView) {
		this.mSpriteImageView = spriteImageView;
	}

	protected Bitmap doInBackground(String... params) {

		try {

			URL imageUrl = new URL(params[0]);
			InputStream imageIs = imageUrl.openStream();
			Bitmap image = BitmapFactory.decodeStream(imageIs);
			imageIs.close();
			
			// scale bitmap down
			float bmScale = 0.75f;
			
			// Example: a 400×100 sheet becomes 300×75; a rounded width not divisible by the frame
			// count leaves trailing pixels that the view's integer frame width never shows.
			image = Bitmap.createScaledBitmap(image,	Math.round(image.getWidth() * bmScale),
														Math.round(image.getHeight() * bmScale), 
														true);
			
			BitmapDrawable bd = new BitmapDrawable(image);
			bd.setAntiAlias(true);
			bd.setFilterBitmap(true);
			bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
			return bd.getBitmap();

		} catch (Exception e) {
			return null;
		}
	}

	protected void onPostExecute(Bitmap result) {
		this.mSpriteImageView.setImageBitmap(result);
	}

}
