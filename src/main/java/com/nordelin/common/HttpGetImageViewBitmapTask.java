package com.nordelin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;

import java.io.InputStream;
import java.net.URL;

/**
 * AsyncTask that is used to download images via HTTP and put the resulting Bitmaps into an ImageView.
 * The URL to the image should be passed in as the only parameter.
 */
public class HttpGetImageViewBitmapTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Held until onPostExecute, which always writes into this view, including null on failure.
     */
    private ImageView mImageView;

    public HttpGetImageViewBitmapTask(ImageView imageView) {
        this.mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            URL imageUrl = new URL(params[0]);
            InputStream is = imageUrl.openStream();
            // decodeStream gives null when the bytes are not a decodable image, so that case
            // reaches onPostExecute like a failed download.
            Bitmap image = BitmapFactory.decodeStream(is);
            is.close();
            return image;
        }
        catch (Exception e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread; a null result clears the view's image.
        mImageView.setImageBitmap(result);
    }
}
